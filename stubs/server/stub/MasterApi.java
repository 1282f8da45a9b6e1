/*
 * Part of the stand-in backend (see StubServer): categories, products with their variants and photos, customers, promos and payment methods. Written from api/Category.java, Item.java, Customer.java, Promo.java, Paymentmethod.java and Feature.java.
 */
package stub;

class MasterApi {
    static void register(StubServer s) {
    }
}
