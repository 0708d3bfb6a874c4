package com.zenmerex.app.ui.apps
