/*
 * Refuses item-less orders with IllegalArgumentException; any other order is saved through the
 * repository and returned.
 */
package orders

class OrderService(private val repository: OrderRepository) {
    fun placeOrder(order: Order): Order {
        if (order.items.isEmpty()) {
            throw IllegalArgumentException("An order needs items")
        }
        val saved = repository.save(order)
        return saved
    }
}
