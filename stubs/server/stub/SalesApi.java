/*
 * Part of the stand-in backend (see StubServer): the point of sale's sales and receipt settings. Written from api/Sales.java and api/Receipt.java.
 */
package stub;

class SalesApi {
    static void register(StubServer s) {
    }
}
