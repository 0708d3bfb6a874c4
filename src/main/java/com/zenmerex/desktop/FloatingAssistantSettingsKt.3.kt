package com.zenmerex.desktop
