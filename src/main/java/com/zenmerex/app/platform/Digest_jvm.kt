package com.zenmerex.app.platform
