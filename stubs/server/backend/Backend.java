/*
 * Stand-in for the app's server (stubs/, see README). The real server is not part of this
 * project, so this small replacement, written from what the app sends and reads, does its work:
 * it takes the app's url-encoded forms, multipart bodies and JSON bodies at base_url + path,
 * keeps users and every report it accepts in memory (photos included), and serves the master
 * lists from master-data.json beside it. Every reply is JSON: {"status":"1", ...} on success,
 * else {"status":"0","message":"..."}.
 */
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Backend {

  /** One request the server accepted: its text fields, its files and, for a JSON body, the JSON. */
  public static final class Received {
    public final String endpoint;
    public final Map<String, String> fields = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public JsonObject json;
    /** When it arrived, as yyyy-MM-dd HH:mm:ss. */
    final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    Received(String endpoint) {
      this.endpoint = endpoint;
    }

    String field(String name) {
      String value = fields.get(name);
      if (value == null && json != null && json.has(name) && json.get(name).isJsonPrimitive()) {
        value = json.get(name).getAsString();
      }
      return value;
    }
  }

  private final HttpServer server;
  private final JsonObject master;
  private final List<Received> accepted = Collections.synchronizedList(new ArrayList<>());
  /** The users signup created, by id; each holds what signup sent. */
  private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
  private int nextUserId = 1001;

  private Backend(int port) throws IOException {
    try (InputStream in = Backend.class.getResourceAsStream("master-data.json")) {
      master = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
          .getAsJsonObject();
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
  }

  public static Backend start(int port) throws IOException {
    Backend backend = new Backend(port);
    backend.server.start();
    return backend;
  }

  public void stop() {
    server.stop(0);
  }

  /** The accepted requests to one endpoint, oldest first. */
  public List<Received> received(String endpoint) {
    List<Received> list = new ArrayList<>();
    synchronized (accepted) {
      for (Received r : accepted) {
        if (r.endpoint.equals(endpoint)) {
          list.add(r);
        }
      }
    }
    return list;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String endpoint = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
    int code = 200;
    Map<String, Object> reply;
    try {
      Received request = parse(exchange, endpoint);
      reply = answer(request);
      if (reply == null) {
        code = 404;
        reply = failure("No such endpoint: " + endpoint);
      } else if ("1".equals(reply.get("status"))) {
        accepted.add(request);
      }
    } catch (RuntimeException e) {
      code = 400;
      reply = failure("Bad request: " + e.getMessage());
    }
    byte[] body = new GsonBuilder().serializeNulls().create().toJson(reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private Map<String, Object> answer(Received r) {
    switch (r.endpoint) {
      case "signup":
        return signup(r);
      case "signin":
        return signin(r);
      case "districts":
        return districts();
      case "change/password":
        return changePassword(r);
      case "multiApiPostData":
        return masterData(r);
      case "userApiData":
        return userData(r);
      case "insertStartPole":
        return startPole(r);
      case "insertPoleData":
        return pole(r);
      case "endPoleData":
        return endPole(r);
      case "createDailyReport":
        return dailyReport(r);
      case "endDailyReport":
        return endDailyReport(r);
      case "endNewCableStringingDrumReport":
        return endStringing(r, r.field("drum_number"));
      case "createHindranceReport":
        return hindrance(r);
      case "insertSupervisorActivity":
        return supervisorActivity(r);
      case "dpr":
        return districtPoleReport(r);
      case "endCableStringingDrumReport":
        return endStringing(r, r.json != null && r.json.has("drum_data") ? r.json.get("drum_data").toString() : null);
      default:
        return null;
    }
  }

  // ---- endpoints ----

  /** A new user; email and mobile must be new, each can later be the username. */
  private synchronized Map<String, Object> signup(Received r) {
    String missing = firstMissing(r, "first_name", "last_name", "email", "mobile", "password",
        "district_id");
    if (missing != null) {
      return failure(missing + " is required");
    }
    if (user(r.field("email")) != null || user(r.field("mobile")) != null) {
      return failure("A user with this email or mobile already exists");
    }
    String id = String.valueOf(nextUserId++);
    Map<String, String> user = new LinkedHashMap<>(r.fields);
    user.put("id", id);
    users.put(id, user);
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("id", id);
    Map<String, Object> reply = success("Registered successfully");
    reply.put("data", data);
    return reply;
  }

  /** The user whose email or mobile is this username, or null. */
  private Map<String, String> user(String username) {
    for (Map<String, String> user : users.values()) {
      if (username != null && (username.equalsIgnoreCase(user.get("email"))
          || username.equals(user.get("mobile")))) {
        return user;
      }
    }
    return null;
  }

  private synchronized Map<String, Object> signin(Received r) {
    Map<String, String> user = user(r.field("username"));
    if (user == null || !user.get("password").equals(r.field("password"))) {
      return failure("Invalid username or password");
    }
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("id", user.get("id"));
    data.put("name", user.get("first_name") + " " + user.get("last_name"));
    Map<String, Object> reply = success("Logged in");
    reply.put("data", data);
    return reply;
  }

  private Map<String, Object> districts() {
    Map<String, Object> reply = success();
    reply.put("data", master.get("Districts"));
    return reply;
  }

  private synchronized Map<String, Object> changePassword(Received r) {
    String missing = firstMissing(r, "user_id", "old_password", "password");
    if (missing != null) {
      return failure(missing + " is required");
    }
    Map<String, String> user = users.get(r.field("user_id"));
    if (user == null || !user.get("password").equals(r.field("old_password"))) {
      return failure("Old password is wrong");
    }
    user.put("password", r.field("password"));
    return success("Password changed successfully");
  }

  private Map<String, Object> masterData(Received r) {
    if (isEmpty(r.field("user_id"))) {
      return failure("user_id is required");
    }
    Map<String, Object> reply = success();
    reply.put("data", master);
    return reply;
  }

  /** A link's start point: multipart, photo in s_pole_img; the link is known by pole_id. */
  private Map<String, Object> startPole(Received r) {
    String missing = firstMissing(r, "user_id", "pole_id", "s_district_id", "s_mandal_id",
        "s_link_id", "s_node_type");
    if (missing != null) {
      return failure(missing + " is required");
    }
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("startpole_id", r.field("pole_id"));
    Map<String, Object> reply = success("Start point saved");
    reply.put("data", data);
    return reply;
  }

  /** One pole of a link: a form, the photo as pole_base64; data.startpole_id names its link. */
  private Map<String, Object> pole(Received r) {
    String missing = firstMissing(r, "startpole_id", "user_id", "pole_number", "pole_base64");
    if (missing != null) {
      return failure(missing + " is required");
    }
    try {
      Base64.getDecoder().decode(r.field("pole_base64"));
    } catch (IllegalArgumentException e) {
      return failure("pole_base64 is not Base64");
    }
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("startpole_id", r.field("startpole_id"));
    Map<String, Object> reply = success("Pole saved");
    reply.put("data", data);
    return reply;
  }

  /** A link's end point: multipart, photo in d_pole_img. */
  private Map<String, Object> endPole(Received r) {
    String missing = firstMissing(r, "startpole_id", "d_district_id", "d_mandal_id", "d_node_type");
    return missing != null ? failure(missing + " is required") : success("End point saved");
  }

  /** A daily clamping (type 3), pulling (1) or stringing (2) report starts; cp_id names it. */
  private Map<String, Object> dailyReport(Received r) {
    String missing = firstMissing(r, "user_id", "cp_id", "district_id", "block_id", "link_name",
        "team_member", "status", "start_date", "type");
    if (missing != null) {
      return failure(missing + " is required");
    }
    if (!r.field("type").matches("[123]")) {
      return failure("Unknown report type " + r.field("type"));
    }
    if ("Yes".equals(workProgress(r))) {
      missing = firstMissing(r, "no_of_persons", "total_persons", "start_time");
    } else {
      missing = firstMissing(r, "reasons");
    }
    return missing != null ? failure(missing + " is required") : success("Report started");
  }

  /** Whether work went on that day; the offline upload leaves today_work_progress out. */
  private static String workProgress(Received r) {
    if (r.field("today_work_progress") != null) {
      return r.field("today_work_progress");
    }
    return isEmpty(r.field("reasons")) ? "Yes" : "No";
  }

  /** The end of a clamping report (poles clamped) or a pulling report (meters). */
  private Map<String, Object> endDailyReport(Received r) {
    String missing = firstMissing(r, "cp_id", "end_time", "end_date");
    if (missing == null && isEmpty(r.field("no_of_poles_clamped")) && isEmpty(r.field("no_of_meters"))) {
      missing = "no_of_poles_clamped or no_of_meters";
    }
    return missing != null ? failure(missing + " is required") : success("Report ended");
  }

  /** The end of a stringing report, its drums as fields (multipart) or as drum_data (JSON). */
  private Map<String, Object> endStringing(Received r, String drums) {
    String missing = firstMissing(r, "cp_id", "link_status", "end_time", "end_date");
    if (missing == null && isEmpty(drums)) {
      missing = "drum data";
    }
    return missing != null ? failure(missing + " is required") : success("Report ended");
  }

  private static final String[][] HINDRANCE_TYPES = {
      {"new_pole_type", "no_of_poles", "newpole_reason"},
      {"farmer_newpole", "farmer_reason"},
      {"crossing_new_pole", "crossing_type", "crossing_reason"},
      {"other_reason"}};

  /** A hindrance on a link: type 1-4, each with its own fields and photo part. */
  private Map<String, Object> hindrance(Received r) {
    String missing = firstMissing(r, "user_id", "district_id", "block_id", "link_id",
        "hindrance_type", "latitude", "longitude", "create_time");
    if (missing != null) {
      return failure(missing + " is required");
    }
    int type;
    try {
      type = Integer.parseInt(r.field("hindrance_type"));
    } catch (NumberFormatException e) {
      type = 0;
    }
    if (type < 1 || type > HINDRANCE_TYPES.length) {
      return failure("Unknown hindrance type " + r.field("hindrance_type"));
    }
    missing = firstMissing(r, HINDRANCE_TYPES[type - 1]);
    return missing != null ? failure(missing + " is required") : success("Hindrance report saved");
  }

  /** A supervisor's day: working Yes with the activity, or No with the reason. */
  private Map<String, Object> supervisorActivity(Received r) {
    String missing = firstMissing(r, "user_id", "district_id", "block_id", "z_id", "working",
        "latitude", "longitude", "time_stamp");
    if (missing == null) {
      if ("Yes".equalsIgnoreCase(r.field("working"))) {
        missing = firstMissing(r, "activity");
      } else {
        missing = firstMissing(r, "reason_type", "reason");
        if (missing == null && "Leave".equalsIgnoreCase(r.field("reason_type"))) {
          missing = firstMissing(r, "no_of_days");
        }
      }
    }
    return missing != null ? failure(missing + " is required") : success("Activity saved");
  }

  /** A district pole report: the chosen district, mandal, incharges and the day's figures. */
  private Map<String, Object> districtPoleReport(Received r) {
    String missing = firstMissing(r, "user_id", "district_id", "mandal_id", "di_id", "zi_id",
        "team_code", "clamping_details", "cable_laying_details");
    return missing != null ? failure(missing + " is required") : success("Report saved");
  }

  // ---- a user's history, computed from what the user sent ----

  /** The name of the master-data entry of this list whose idKey is id, or "" for none. */
  private String name(String list, String idKey, String id, String nameKey) {
    for (JsonElement element : master.getAsJsonArray(list)) {
      JsonObject entry = element.getAsJsonObject();
      if (entry.get(idKey).getAsString().equals(id)) {
        return entry.get(nameKey).getAsString();
      }
    }
    return "";
  }

  private String nodeName(String nodeId) {
    String bsnl = name("Bsnl", "id", nodeId, "node_name");
    return bsnl.isEmpty() ? name("Gp", "id", nodeId, "node_name") : bsnl;
  }

  /** The node of a start ("s_") or end ("d_") point, as the app's history reads it. */
  private void node(Map<String, Object> link, String side, Received point) {
    String type = point == null ? null : point.field(side + "node_type");
    String nameId = point == null ? null : point.field(side + "node_name");
    link.put(side + "node", nameId == null ? null : nodeName(nameId));
    link.put(side + "node_tag", point == null ? null : point.field(side + "node_tag"));
    String typeName = type == null ? "" : name("Nodetype", "id", type, "node_type_name");
    link.put(side + "node_type_name", type == null ? null : typeName.isEmpty() ? "Other" : typeName);
  }

  private Map<String, Object> userData(Received r) {
    String userId = r.field("user_id");
    if (isEmpty(userId)) {
      return failure("user_id is required");
    }
    List<Received> starts = new ArrayList<>();
    for (Received start : received("insertStartPole")) {
      if (userId.equals(start.field("user_id"))) {
        starts.add(start);
      }
    }
    Map<String, Integer> polesPerLink = new LinkedHashMap<>();
    int poleCount = 0;
    for (Received pole : received("insertPoleData")) {
      if (userId.equals(pole.field("user_id"))) {
        poleCount++;
        polesPerLink.merge(pole.field("startpole_id"), 1, Integer::sum);
      }
    }
    List<Object> links = new ArrayList<>();
    for (Map.Entry<String, Integer> entry : polesPerLink.entrySet()) {
      Map<String, Object> link = new LinkedHashMap<>();
      link.put("pole_id", entry.getKey());
      link.put("polescount", entry.getValue());
      links.add(link);
    }
    List<Received> ends = received("endPoleData");
    List<Object> startPoles = new ArrayList<>();
    for (Received start : starts) {
      Received end = null;
      for (Received candidate : ends) {
        if (start.field("pole_id").equals(candidate.field("startpole_id"))) {
          end = candidate;
        }
      }
      Map<String, Object> link = new LinkedHashMap<>();
      link.put("pole_id", start.field("pole_id"));
      node(link, "s_", start);
      node(link, "d_", end);
      link.put("s_district", name("Districts", "id", start.field("s_district_id"), "name"));
      link.put("s_district_id", start.field("s_district_id"));
      link.put("s_block", name("Mandals", "id", start.field("s_mandal_id"), "name"));
      link.put("s_mandal_id", start.field("s_mandal_id"));
      link.put("s_splicer_name", name("Supervisors", "id", start.field("s_splicer"), "name"));
      link.put("s_splicer", start.field("s_splicer"));
      link.put("s_d_incharge_name", name("DistrictIncharges", "id", start.field("s_d_incharge"), "name"));
      link.put("s_d_incharge", start.field("s_d_incharge"));
      link.put("s_z_incharge_name", name("ZonalIncharges", "id", start.field("s_z_incharge"), "name"));
      link.put("s_z_incharge", start.field("s_z_incharge"));
      link.put("s_link_name", name("Linkname", "link_id", start.field("s_link_id"), "link_name"));
      link.put("s_link_id", start.field("s_link_id"));
      link.put("s_supervisor_name", name("Supervisors", "id", start.field("s_supervisor"), "name"));
      link.put("s_supervisor", start.field("s_supervisor"));
      link.put("s_vendor_name", name("Vendors", "id", start.field("s_vendor"), "name"));
      link.put("s_vendor", start.field("s_vendor"));
      link.put("s_t_code", start.field("s_t_code"));
      link.put("status", end == null ? "pending" : "Completed");
      startPoles.add(link);
    }
    List<Object> reports = new ArrayList<>();
    int number = 1;
    for (Received report : received("dpr")) {
      if (userId.equals(report.field("user_id"))) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("dp_id", number++);
        entry.put("start_time", report.time);
        entry.put("status", "submitted");
        entry.put("contractor_name", name("Vendors", "id", report.field("vid"), "name"));
        reports.add(entry);
      }
    }
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("userPoleCount", poleCount);
    data.put("Links", links);
    data.put("startpoledata", startPoles);
    data.put("supervisorPoleData", reports);
    List<String> ended = new ArrayList<>();
    for (String endpoint : new String[] {"endDailyReport", "endNewCableStringingDrumReport",
        "endCableStringingDrumReport"}) {
      for (Received end : received(endpoint)) {
        ended.add(end.field("cp_id"));
      }
    }
    data.put("PoleClampingingCountData", dailyReports(userId, "3", ended));
    data.put("CablePullingCountData", dailyReports(userId, "1", ended));
    data.put("CableStringingCountData", dailyReports(userId, "2", ended));
    Map<String, Object> reply = success();
    reply.put("data", data);
    return reply;
  }

  /** The user's daily reports of one type; those whose cp_id has ended are completed. */
  private List<Object> dailyReports(String userId, String type, List<String> ended) {
    List<Object> reports = new ArrayList<>();
    for (Received start : received("createDailyReport")) {
      if (!userId.equals(start.field("user_id")) || !type.equals(start.field("type"))) {
        continue;
      }
      Map<String, Object> report = new LinkedHashMap<>();
      report.put("cp_id", start.field("cp_id"));
      report.put("district_name", name("Districts", "id", start.field("district_id"), "name"));
      report.put("block_name", name("Mandals", "id", start.field("block_id"), "name"));
      report.put("team_member", start.field("team_member"));
      report.put("zi_name", name("ZonalIncharges", "id", start.field("zi_id"), "name"));
      report.put("contractor", name("Vendors", "id", start.field("contractor"), "name"));
      report.put("link_name", name("Linkname", "link_id", start.field("link_name"), "link_name"));
      report.put("today_work_progress", workProgress(start));
      report.put("reasons", start.field("reasons"));
      report.put("no_of_persons", start.field("no_of_persons"));
      report.put("total_persons", start.field("total_persons"));
      report.put("start_time", start.field("start_time"));
      report.put("status", ended.contains(start.field("cp_id")) ? "completed" : start.field("status"));
      report.put("start_date", start.field("start_date"));
      reports.add(report);
    }
    return reports;
  }

  // ---- replies ----

  private static Map<String, Object> success(String message) {
    Map<String, Object> reply = success();
    reply.put("message", message);
    return reply;
  }

  private static String firstMissing(Received r, String... names) {
    for (String name : names) {
      if (isEmpty(r.field(name))) {
        return name;
      }
    }
    return null;
  }


  private static Map<String, Object> success() {
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("status", "1");
    return reply;
  }

  private static Map<String, Object> failure(String message) {
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("status", "0");
    reply.put("message", message);
    return reply;
  }

  private static boolean isEmpty(String value) {
    return value == null || value.trim().isEmpty();
  }

  // ---- request bodies ----

  private static Received parse(HttpExchange exchange, String endpoint) throws IOException {
    Received r = new Received(endpoint);
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      parseForm(query, r.fields);
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || body.length == 0) {
      return r;
    }
    if (type.startsWith("multipart/form-data")) {
      parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), r);
    } else if (type.startsWith("application/json")) {
      r.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    } else {
      parseForm(new String(body, StandardCharsets.UTF_8), r.fields);
    }
    return r;
  }

  /** key=value pairs joined by '&' (Volley ends its body with one more '&'). */
  private static void parseForm(String form, Map<String, String> into) {
    for (String pair : form.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  /** Text parts go to fields, parts with a filename to files. */
  private static void parseMultipart(byte[] body, String boundary, Received r) {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int partStart = start + delimiter.length;
      if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
        break;
      }
      partStart += 2; // CRLF after the delimiter
      int next = indexOf(body, delimiter, partStart);
      if (next < 0) {
        throw new IllegalArgumentException("unterminated multipart body");
      }
      int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
      String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before delimiter
      String name = headerValue(headers, "name");
      String fileName = headerValue(headers, "filename");
      if (fileName != null) {
        r.files.put(name, content);
      } else {
        r.fields.put(name, new String(content, StandardCharsets.UTF_8));
      }
      start = next;
    }
  }

  private static String headerValue(String headers, String key) {
    String marker = "; " + key + "=\"";
    int at = headers.indexOf(marker);
    if (at < 0) {
      return null;
    }
    int from = at + marker.length();
    return headers.substring(from, headers.indexOf('"', from));
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
