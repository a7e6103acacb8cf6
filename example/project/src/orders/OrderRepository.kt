/*
 * Keeps saved orders in an in-memory list and returns each saved order unchanged.
 */
package orders

class OrderRepository {
    private val orders = mutableListOf<Order>()

    fun save(order: Order): Order {
        orders += order
        return order
    }
}
