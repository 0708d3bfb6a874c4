// Stand-in for the Cupertino icon set (not served by any registry here): the icon namespaces;
// each icon hands on to a served Material icon of the same meaning.
package io.github.alexzhirkevich.cupertino.icons

/**
 * Empty namespaces for icon extensions.
 */
object CupertinoIcons {
    object Outlined
}
