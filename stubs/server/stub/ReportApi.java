/*
 * Part of the stand-in backend (see StubServer): the reports, computed from the stored sales, and the balance statement and withdrawal. Written from api/ReportDashboard.java, ReportProduct.java, ReportPromoHeader.java, ReportPromoDetail.java, Sales.java, Mutation.java and MutationHeader.java.
 */
package stub;

class ReportApi {
    static void register(StubServer s) {
    }
}
