/*
 * The workflow definitions are read once from the classpath resource when the class loads.
 * Applications sit in a static map under ids wf1, wf2 and so on from one counter, so every caller
 * shares them and they are lost at restart. create checks a form against its definition's required
 * fields. list sorts ids newest first, by length and then by text, so wf10 comes before wf9, and
 * pages from the id after firstworkflowid. operate appends a record and, unless the operation is
 * forward, sets the status to the operation plus "ed". signRequest builds a PDF, stores it under a
 * key using the id that create is expected to give next, and creates a sign application that
 * carries it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's server's approval workflows: the workflow definitions the enterprise has set up
 * (workflows.json beside these classes), the applications the app submits (app/workflowcreate), their lists
 * (app/workflowlist), details (app/workflowquery) and the approvers' operations on them
 * (app/workflowoperatorprocess: accept / reject / forward with a reason), kept in memory; and the documents to
 * sign that one account sends another from the start (signRequest).
 */
final class Workflows {
    private static final JsonArray defines = JsonParser.parseReader(new InputStreamReader(
            Workflows.class.getResourceAsStream("/workflows.json"), StandardCharsets.UTF_8)).getAsJsonArray();
    private static final Map<String, JsonObject> all = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    private Workflows() { }

    static JsonObject defines() {
        JsonObject r = result(0, "success");
        r.addProperty("result_md5", Integer.toHexString(defines.toString().hashCode()));
        r.addProperty("is_same", false);
        r.add("workflowdefinelist", defines);
        return r;
    }

    private static JsonObject define(String id) {
        for (JsonElement d : defines) if (id.equals(d.getAsJsonObject().get("id").getAsString())) return d.getAsJsonObject();
        return null;
    }

    /** A new application of a definition with its form (JSON): refused when a required field is empty. */
    static JsonObject create(Map<String, String> q, String author) {
        JsonObject define = define(q.getOrDefault("workflowdefineid", ""));
        if (define == null) return result(1, "no such workflow");
        JsonObject form;
        try {
            form = JsonParser.parseString(q.getOrDefault("data", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            return result(2, "the form is not JSON");
        }
        for (JsonElement f : define.getAsJsonArray("fields")) {
            JsonObject field = f.getAsJsonObject();
            JsonElement v = form.get(field.get("id").getAsString());
            if (field.has("required") && field.get("required").getAsBoolean() && (v == null || v.toString().replace("\"", "").isEmpty()))
                return result(3, field.get("name").getAsString() + " is required");
        }
        JsonObject w = new JsonObject();
        String id = "wf" + ids.incrementAndGet();
        w.addProperty("workflowid", id);
        w.addProperty("workflowdefineid", define.get("id").getAsString());
        w.addProperty("author", author);
        w.addProperty("approvalTitle", define.get("name").getAsString());
        w.addProperty("status", "processing");
        w.addProperty("templateType", q.getOrDefault("approval_type", ""));
        w.add("data", form);
        w.add("opRecord", new JsonArray());
        w.addProperty("updateTime", now());
        all.put(id, w);
        System.out.println("[workflow] created " + w);
        JsonObject r = result(0, "success");
        r.addProperty("workflowid", id);
        return r;
    }

    /**
     * A document to sign (a one-page PDF put in the file store) that author sends to approver: an application of
     * the signature definition, signed step by step (--sign-requests author:approver).
     */
    static void signRequest(String author, String approver) {
        String key = "files/sign/" + (ids.get() + 1) + ".pdf";
        byte[] doc = pdf("Agreement of " + author + ", to be signed by " + approver);
        Files.put(key, doc);
        JsonObject att = new JsonObject();
        att.addProperty("name", "agreement.pdf");
        att.addProperty("filekey", key);
        att.addProperty("size", doc.length);
        JsonArray atts = new JsonArray();
        atts.add(att);
        JsonArray approvers = new JsonArray();
        approvers.add(approver);
        JsonObject form = new JsonObject();
        form.add("attachments", atts);
        form.add("approvers", approvers);
        create(Map.of("workflowdefineid", "sign", "data", form.toString()), author);
    }

    /** A PDF of one A4 page that shows text (ASCII, no parentheses), its cross-reference table made from the offsets. */
    static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** One page of the applications: created (all here), processing (waiting), processed (decided). */
    static JsonObject list(Map<String, String> q) {
        String type = q.getOrDefault("type", "");
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        String first = q.getOrDefault("firstworkflowid", "");
        JsonArray page = new JsonArray();
        boolean started = first.isEmpty();
        for (JsonObject w : all.values().stream().sorted((a, b) -> b.get("workflowid").getAsString().length() != a.get("workflowid").getAsString().length()
                ? b.get("workflowid").getAsString().length() - a.get("workflowid").getAsString().length()
                : b.get("workflowid").getAsString().compareTo(a.get("workflowid").getAsString())).toArray(JsonObject[]::new)) {
            if (!started) {
                started = w.get("workflowid").getAsString().equals(first);
                continue;
            }
            String status = w.get("status").getAsString();
            boolean take = "processing".equals(type) ? "processing".equals(status) : !"processed".equals(type) || !"processing".equals(status);
            if (take && page.size() < count) page.add(w);
        }
        JsonObject r = result(0, "success");
        r.add("workflowlist", page);
        return r;
    }

    static JsonObject query(Map<String, String> q) {
        JsonObject w = all.get(q.getOrDefault("workflowid", ""));
        if (w == null) return result(1, "no such workflow");
        JsonObject r = result(0, "success");
        r.add("workflow", w);
        return r;
    }

    /** An approver's decision: accept or reject ends the application, forward passes it on. */
    static JsonObject operate(Map<String, String> q, String operator) {
        JsonObject w = all.get(q.getOrDefault("workflowid", ""));
        if (w == null) return result(1, "no such workflow");
        if (!"processing".equals(w.get("status").getAsString())) return result(2, "already " + w.get("status").getAsString());
        String op = q.getOrDefault("operate", "");
        JsonObject rec = new JsonObject();
        rec.addProperty("operator", operator);
        rec.addProperty("nextoperator", q.getOrDefault("nextoperator", ""));
        rec.addProperty("operate", op);
        rec.addProperty("reason", q.getOrDefault("reason", ""));
        rec.addProperty("operatetime", now());
        w.getAsJsonArray("opRecord").add(rec);
        if (!"forward".equals(op)) w.addProperty("status", op + "ed");
        w.addProperty("updateTime", now());
        System.out.println("[workflow] " + op + " " + w);
        return result(0, "success");
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("return_code", code);
        r.addProperty("description", description);
        return r;
    }
}
