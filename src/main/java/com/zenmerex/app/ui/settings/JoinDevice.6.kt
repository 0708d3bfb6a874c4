package com.zenmerex.app.ui.settings
