/*
 * An order record holding its id and its list of item strings.
 */
package orders

data class Order(val id: String, val items: List<String>)
