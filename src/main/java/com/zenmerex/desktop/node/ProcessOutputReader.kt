package com.zenmerex.desktop.node
