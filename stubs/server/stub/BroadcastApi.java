/*
 * Part of the stand-in backend (see StubServer): WhatsApp broadcasts and their recipients. Written from api/Broadcast.java and api/BroadcastCustomer.java.
 */
package stub;

class BroadcastApi {
    static void register(StubServer s) {
    }
}
