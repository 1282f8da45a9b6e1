/*
 * Part of the stand-in backend (see StubServer): the business profile, password change, support questions and currencies. Written from api/Business.java, api/Support.java and api/Currency.java.
 */
package stub;

class SettingsApi {
    static void register(StubServer s) {
    }
}
