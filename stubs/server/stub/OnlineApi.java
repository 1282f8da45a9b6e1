/*
 * Part of the stand-in backend (see StubServer): the online store: its settings and picture, web-shop orders (taken from the shop page through /shop/order), pending cash orders and the link page. Written from api/BusinessOnline.java, Online.java, Sales.java, Link.java and Expedisi.java.
 */
package stub;

class OnlineApi {
    static void register(StubServer s) {
    }
}
