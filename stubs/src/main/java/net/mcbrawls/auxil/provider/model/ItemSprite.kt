// Stand-in for the maker's auxil library (net.mcbrawls.auxil), which is not fetched: the project
// only names this type.
package net.mcbrawls.auxil.provider.model

class ItemSprite
