/*
 * Plain holder for three strings: place, title and footer.
 */
package com.zenmerex.app.ui.assistants

class PlaceWindowsWords(val place: String, val title: String, val footer: String)
