/*
 * Stand-in for the payment gateway that Account/Subcription calls with a GET to
 * .../api/nmb/payment/request?app=&secret=&customer=&amount=&reason= (pointed at this machine by the
 * string resource payment_url). Backend serves it at PATH. It only creates invoices in the store;
 * nothing here ever marks a payment or a plan paid.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class PaymentGateway {
    static final String PATH = "/api/nmb/payment/request";

    static JSONObject invoice(Backend backend, Map<String, String> q) throws Exception {
        JSONObject app = backend.store().getJSONObject("app");
        if (!app.optString("app_app_tag").equals(q.get("app")) || !app.optString("app_secrect_tag").equals(q.get("secret"))) {
            return Backend.obj("status", 401, "message", "Unknown app or wrong secret");
        }
        String customer = q.getOrDefault("customer", "").trim(), amount = q.getOrDefault("amount", "").trim();
        String reason = q.getOrDefault("reason", "").trim();
        if (customer.isEmpty() || reason.isEmpty() || !amount.matches("\\d+(\\.\\d+)?")) {
            return Backend.obj("status", 422, "message", "customer, amount and reason are required");
        }
        JSONArray invoices = backend.store().getJSONArray("invoices");
        String reference;
        do {
            reference = "TBC" + (10000000 + Backend.RANDOM.nextInt(90000000));
        } while (Backend.find(invoices, "reference", reference) != null);
        String now = Backend.time(System.currentTimeMillis());
        JSONObject invoice = Backend.obj("reference", reference, "payer_name", customer, "amount", amount, "reason", reason,
                "status", "pending", "created_at", now, "updated_at", now);
        invoices.put(invoice);
        return Backend.obj("status", 200, "message", "Invoice created", "data", Backend.obj("invoice", invoice));
    }
}
