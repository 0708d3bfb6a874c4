package com.zenmerex.app.ui

/** How a picture is framed. */
enum class PictureFrame { Phone, Tile, Circle, Screen }
