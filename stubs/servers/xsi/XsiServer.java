/*
 * Stand-in for the Xsi server (the Xsi-Actions REST service with BadgerFish json bodies), which
 * can't be had. It serves what the client's XsiManager uses, under both versions it may speak
 * (v1.0 and v2.0): profile, services list, do-not-disturb, the four call forwarding kinds, remote
 * office, BroadWorks Anywhere and its locations, call logs, enterprise directory search with paging
 * and click-to-dial. Basic auth on every request against the users of the data file; state is kept
 * in memory, seeded from stubs/xsi/xsi.json.
 *
 * Start: java -cp <test class path> xsi.XsiServer [port (18081)] [data file (stubs/xsi/xsi.json)]
 * (.ci/servers start does this).
 */
package xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XsiServer {
	private static final String ROOT = "/com.broadsoft.xsi-actions/";

	/** Service name, and the fields a PUT may set (active is always allowed). */
	private static final String[][] SERVICES = {
			{"Do Not Disturb", "ringSplash"},
			{"Call Forwarding Always", "forwardToPhoneNumber", "ringSplash"},
			{"Call Forwarding Busy", "forwardToPhoneNumber"},
			{"Call Forwarding No Answer", "forwardToPhoneNumber", "numberOfRings"},
			{"Call Forwarding Not Reachable", "forwardToPhoneNumber"},
			{"Remote Office", "remoteOfficeNumber"},
			{"BroadWorks Anywhere", "alertAllLocationsForClickToDialCalls"}};
	private static final String[] LOCATION_FLAGS = {"broadworksCallControl", "useDiversionInhibitor", "answerConfirmationRequired"};
	private static final String[] ENTRY_KEYS = {"userId", "firstName", "lastName", "groupId", "number", "extension"};
	private static final String[] ENTRY_DETAILS = {"mobile", "emailAddress", "department"};

	private final JSONObject users;
	private final JSONArray directory;
	private final int pageSize;
	private int calls;

	/** An error reply: status and ErrorInfo summary. */
	private static class Fail extends Exception {
		final int status;

		Fail(int status, String summary) {
			super(summary);
			this.status = status;
		}
	}

	/** The request as the handlers see it. */
	private static class Req {
		String method, version, user, host, body, activeKey, xmlns;
		int status = 200;
		List<String> path = new ArrayList<>();
		Map<String, String> query = new HashMap<>();
		JSONObject state;

		boolean v1() {
			return version.equals("v1.0");
		}
	}

	public XsiServer(JSONObject data) throws Exception {
		users = data.getJSONObject("users");
		directory = data.getJSONArray("directory");
		pageSize = data.optInt("pageSize", 50);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
		String file = args.length > 1 ? args[1] : "stubs/xsi/xsi.json";
		XsiServer xsi = new XsiServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, xsi::handle);
		server.start();
		System.out.println("Xsi stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Replies are always BadgerFish JSON and request bodies are always parsed as JSON, since no
	 * format parameter or Accept header is read here, whereas the real Xsi-Actions service answers
	 * in XML unless JSON is asked for.
	 */
	private synchronized void handle(HttpExchange ex) throws IOException {
		int status;
		String reply;
		Req req = new Req();
		try {
			req.method = ex.getRequestMethod();
			req.host = ex.getRequestHeaders().getFirst("Host");
			req.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String part : ex.getRequestURI().getPath().substring(ROOT.length()).split("/"))
				req.path.add(part);
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						req.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			authenticate(req, ex.getRequestHeaders().getFirst("Authorization"));
			reply = route(req);
			status = req.status;
		} catch (Fail f) {
			status = f.status;
			reply = errorInfo(req, f.getMessage());
		} catch (Exception e) {
			status = 400;
			reply = errorInfo(req, "Bad request: " + e);
		}
		if (status == 401)
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"BroadWorks\"");
		byte[] data = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		if (data.length > 0)
			ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
		if (data.length > 0)
			ex.getResponseBody().write(data);
		ex.close();
	}

	private void authenticate(Req req, String auth) throws Fail {
		if (req.path.size() < 3 || !req.path.get(0).matches("v1\\.0|v2\\.0") || !req.path.get(1).equals("user"))
			throw new Fail(404, "Not found");
		req.version = req.path.get(0);
		req.activeKey = req.v1() ? "isActive" : "active";
		req.xmlns = req.v1() ? "http://schema.broadsoft.com/xsi-actions" : "http://schema.broadsoft.com/xsi";
		String credentials = "";
		if (auth != null && auth.startsWith("Basic "))
			credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		JSONObject user = colon < 0 ? null : users.optJSONObject(credentials.substring(0, colon));
		if (user == null || !user.optString("password").equals(credentials.substring(colon + 1)))
			throw new Fail(401, "Authentication failed");
		req.user = credentials.substring(0, colon);
		if (!req.user.equals(req.path.get(2)))
			throw new Fail(403, "Access to user " + req.path.get(2) + " is denied");
		req.state = user;
	}

	private String route(Req req) throws Exception {
		List<String> p = req.path.subList(3, req.path.size());
		String at = String.join("/", p);
		boolean get = req.method.equals("GET");
		if (get && at.equals("profile"))
			return profile(req);
		if (get && at.equals("services"))
			return services(req);
		if (get && at.equals("directories/Enterprise"))
			return enterprise(req);
		if (get && (at.equals("directories/EnhancedCallLogs") || at.equals("directories/CallLogs")))
			return callLogs(req, p.get(1));
		if (req.method.equals("POST") && (req.v1() ? p.size() == 3 && at.startsWith("calls/new/") : at.equals("calls/new")))
			return clickToDial(req, req.v1() ? p.get(2) : req.query.get("address"));
		if (p.size() >= 2 && p.get(0).equals("services")) {
			String name = serviceName(p.get(1));
			JSONObject service = req.state.getJSONObject("services").optJSONObject(name);
			if (service != null && p.size() == 2) {
				if (get)
					return service(req, name, service);
				if (req.method.equals("PUT"))
					return updateService(req, name, service);
			}
			if (service != null && name.equals("BroadWorks Anywhere") && p.size() > 2 && p.size() < 5 && p.get(2).equals("location"))
				return location(req, p.size() > 3 ? p.get(3) : null);
		}
		throw new Fail(404, "Not found: " + req.method + " " + at);
	}

	private String profile(Req req) throws Exception {
		JSONObject details = new JSONObject();
		JSONObject profile = req.state.getJSONObject("profile");
		for (String key : ENTRY_KEYS)
			put(details, key, profile.optString(key, null));
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		body.put("details", details);
		return new JSONObject().put("Profile", body).toString();
	}

	private String services(Req req) throws Exception {
		JSONArray list = new JSONArray();
		JSONObject services = req.state.getJSONObject("services");
		for (String[] service : SERVICES) {
			if (!services.has(service[0]))
				continue;
			JSONObject entry = new JSONObject();
			put(entry, "name", service[0]);
			put(entry, "uri", serviceUri(req, service[0]));
			list.put(entry);
		}
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		body.put("service", list);
		return new JSONObject().put("Services", body).toString();
	}

	/** The service's uri: a path under v2.0, absolute under v1.0. */
	private String serviceUri(Req req, String name) {
		String uri = "/" + req.version + "/user/" + req.user + "/services/" + name.replace(" ", "");
		return req.v1() ? "http://" + req.host + ROOT.substring(0, ROOT.length() - 1) + uri : uri;
	}

	private String serviceName(String key) {
		for (String[] service : SERVICES)
			if (service[0].replace(" ", "").equals(key))
				return service[0];
		return key;
	}

	private String service(Req req, String name, JSONObject service) throws Exception {
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		for (Iterator<String> keys = service.keys(); keys.hasNext(); ) {
			String key = keys.next();
			put(body, key.equals("active") ? req.activeKey : key, service.getString(key));
		}
		if (name.equals("BroadWorks Anywhere")) {
			JSONArray locations = new JSONArray();
			JSONArray all = req.state.getJSONArray("locations");
			for (int i = 0; i < all.length(); i++) {
				JSONObject location = all.getJSONObject(i);
				JSONObject entry = new JSONObject();
				put(entry, "locationUri", serviceUri(req, name) + "/location/" + location.getString("phoneNumber"));
				put(entry, "phoneNumber", location.getString("phoneNumber"));
				put(entry, req.activeKey, location.getString("active"));
				put(entry, "description", location.optString("description", null));
				locations.put(entry);
			}
			body.put("locations", new JSONObject().put("location", many(locations)));
		}
		return new JSONObject().put(name.replace(" ", ""), body).toString();
	}

	/** Sets the fields the body carries; absent or empty ones keep their values. */
	private String updateService(Req req, String name, JSONObject service) throws Exception {
		JSONObject in = new JSONObject(req.body).getJSONObject(name.replace(" ", ""));
		List<String> allowed = new ArrayList<>(List.of(fields(name)));
		allowed.add(req.activeKey);
		if (req.v1() && name.equals("Remote Office"))
			allowed.set(0, "remoteOfficePhoneNumber");
		JSONObject changed = new JSONObject(service.toString());
		for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
			String key = keys.next();
			String value = dollar(in, key);
			if (key.equals("@xmlns") || value == null)
				continue;
			if (!allowed.contains(key))
				throw new Fail(400, "Unknown element " + key);
			if (key.equals("numberOfRings") && !value.matches("[0-9]|1[0-9]|20"))
				throw new Fail(400, "Invalid number of rings " + value);
			changed.put(key.equals(req.activeKey) ? "active" : key.equals("remoteOfficePhoneNumber") ? "remoteOfficeNumber" : key, value);
		}
		String number = fields(name)[0];
		if (number.endsWith("Number") && changed.optString("active").equals("true") && !changed.has(number))
			throw new Fail(400, name + " needs a phone number to be active");
		for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
			String key = keys.next();
			service.put(key, changed.get(key));
		}
		return "";
	}

	private String[] fields(String name) {
		for (String[] service : SERVICES)
			if (service[0].equals(name))
				return Arrays.copyOfRange(service, 1, service.length);
		return new String[0];
	}

	private String location(Req req, String phone) throws Exception {
		JSONArray all = req.state.getJSONArray("locations");
		int index = -1;
		for (int i = 0; phone != null && i < all.length(); i++)
			if (all.getJSONObject(i).getString("phoneNumber").equals(phone))
				index = i;
		if (phone == null && req.method.equals("POST")) {
			JSONObject location = new JSONObject().put("active", "false");
			readLocation(req, location);
			if (!location.has("phoneNumber"))
				throw new Fail(400, "The location needs a phone number");
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getString("phoneNumber").equals(location.getString("phoneNumber")))
					throw new Fail(409, "Location " + location.getString("phoneNumber") + " already exists");
			all.put(location);
			req.status = 201;
			return "";
		}
		if (phone == null || index < 0)
			throw new Fail(404, "No location " + phone);
		JSONObject location = all.getJSONObject(index);
		switch (req.method) {
			case "GET":
				JSONObject body = new JSONObject();
				put(body, "@xmlns", req.xmlns);
				put(body, "phoneNumber", phone);
				put(body, "description", location.optString("description", null));
				put(body, req.activeKey, location.getString("active"));
				put(body, "outboundAlternateNumber", location.optString("outboundAlternateNumber", null));
				for (String flag : LOCATION_FLAGS)
					put(body, flag, location.optString(flag, "false"));
				JSONArray criteria = location.optJSONArray("criteriaActivation");
				if (criteria != null && criteria.length() > 0) {
					JSONArray list = new JSONArray();
					for (int i = 0; i < criteria.length(); i++) {
						JSONObject c = criteria.getJSONObject(i), entry = new JSONObject();
						put(entry, "criteriaName", c.optString("criteriaName", null));
						put(entry, req.activeKey, c.optString("active", "false"));
						put(entry, "uri", c.optString("uri", null));
						list.put(entry);
					}
					body.put("criteriaActivation", many(list));
				}
				return new JSONObject().put("BroadWorksAnywhereLocation", body).toString();
			case "PUT":
				readLocation(req, location);
				location.put("phoneNumber", phone);
				return "";
			case "DELETE":
				all.remove(index);
				return "";
			default:
				throw new Fail(405, "Method not allowed");
		}
	}

	private void readLocation(Req req, JSONObject location) throws Exception {
		JSONObject in = new JSONObject(req.body).getJSONObject("BroadWorksAnywhereLocation");
		for (String key : new String[] {"phoneNumber", "description", "outboundAlternateNumber", req.activeKey,
				LOCATION_FLAGS[0], LOCATION_FLAGS[1], LOCATION_FLAGS[2]}) {
			String value = dollar(in, key);
			if (value != null)
				location.put(key.equals(req.activeKey) ? "active" : key, value);
		}
		Object criteria = in.opt("criteriaActivation");
		if (criteria != null) {
			JSONArray list = criteria instanceof JSONArray ? (JSONArray) criteria : new JSONArray().put(criteria);
			JSONArray stored = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				JSONObject c = list.getJSONObject(i);
				stored.put(new JSONObject().put("criteriaName", dollar(c, "criteriaName"))
						.put("active", dollar(c, req.activeKey)).put("uri", dollar(c, "uri")));
			}
			location.put("criteriaActivation", stored);
		}
	}

	private String enterprise(Req req) throws Exception {
		int start = number(req, "start", 1), results = number(req, "results", pageSize);
		List<JSONObject> matches = new ArrayList<>();
		for (int i = 0; i < directory.length(); i++) {
			JSONObject entry = directory.getJSONObject(i);
			boolean match = true;
			for (String key : new String[] {"firstName", "lastName", "number", "extension", "department"})
				if (req.query.containsKey(key))
					match &= pattern(req.query.get(key)).matcher(entry.optString(key, "")).matches();
			if (match)
				matches.add(entry);
		}
		JSONArray page = new JSONArray();
		for (int i = start - 1; i < matches.size() && page.length() < results; i++) {
			JSONObject entry = matches.get(i), out = new JSONObject(), details = new JSONObject();
			for (String key : ENTRY_KEYS)
				put(out, key, entry.optString(key, null));
			for (String key : ENTRY_DETAILS)
				put(details, key, entry.optString(key, null));
			out.put("additionalDetails", details);
			page.put(out);
		}
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		put(body, "startIndex", String.valueOf(start));
		put(body, "numberOfRecords", String.valueOf(page.length()));
		put(body, "totalAvailableRecords", String.valueOf(matches.size()));
		if (page.length() > 0) {
			if (req.v1())
				body.put("entry", many(page));
			else
				body.put("enterpriseDirectory", new JSONObject().put("directoryDetails", many(page)));
		}
		return new JSONObject().put("Enterprise", body).toString();
	}

	/** A search value: '*' matches anything, a trailing "/i" ignores case. */
	private Pattern pattern(String value) {
		boolean ignoreCase = value.endsWith("/i");
		if (ignoreCase)
			value = value.substring(0, value.length() - 2);
		String[] parts = value.split("\\*", -1);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
			regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
		return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
	}

	private int number(Req req, String key, int missing) throws Fail {
		String value = req.query.get(key);
		if (value == null)
			return missing;
		if (!value.matches("[1-9][0-9]{0,5}"))
			throw new Fail(400, "Invalid value for " + key + ": " + value);
		return Integer.parseInt(value);
	}

	private String callLogs(Req req, String kind) throws Exception {
		int start = number(req, "start", 1), results = number(req, "results", 1000);
		boolean enhanced = kind.equals("EnhancedCallLogs");
		JSONObject logs = req.state.getJSONObject("callLogs");
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		int count = 0;
		for (String group : new String[] {"placed", "received", "missed"}) {
			JSONArray all = logs.optJSONArray(group), page = new JSONArray();
			for (int i = start - 1; all != null && i < all.length() && page.length() < results; i++) {
				JSONObject entry = all.getJSONObject(i), out = new JSONObject();
				for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
					String key = keys.next();
					put(out, key, entry.getString(key));
				}
				page.put(out);
			}
			count += page.length();
			JSONObject list = new JSONObject();
			if (page.length() > 0)
				list.put(enhanced ? "enhancedCallLogsEntry" : "callLogsEntry", many(page));
			body.put(group, list);
		}
		if (enhanced) {
			put(body, "startIndex", String.valueOf(start));
			put(body, "numberOfRecords", String.valueOf(count));
		}
		return new JSONObject().put(kind, body).toString();
	}

	/**
	 * No call is set up here: the stub only checks the address, prepends an entry to the user's
	 * placed call log and returns ids drawn from a per-process counter, whereas the real service
	 * originates a call from the user's device.
	 */
	private String clickToDial(Req req, String address) throws Exception {
		if (address == null || !address.matches("\\+?[0-9*#]+"))
			throw new Fail(400, "Invalid address " + address);
		int id = ++calls;
		String name = address;
		for (int i = 0; i < directory.length(); i++)
			if (address.equals(directory.getJSONObject(i).optString("number")))
				name = directory.getJSONObject(i).optString("firstName") + " " + directory.getJSONObject(i).optString("lastName");
		JSONObject logs = req.state.getJSONObject("callLogs");
		JSONArray placed = logs.optJSONArray("placed"), now = new JSONArray();
		// The country code of the logged call is fixed at "1" whatever the dialled address, unlike
		// a real call log entry, which carries the country code of the call.
		now.put(new JSONObject().put("countryCode", "1").put("phoneNumber", address).put("name", name)
				.put("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()))
				.put("callLogId", "call-" + id));
		for (int i = 0; placed != null && i < placed.length(); i++)
			now.put(placed.get(i));
		logs.put("placed", now);
		JSONObject body = new JSONObject();
		put(body, "@xmlns", req.xmlns);
		put(body, "callId", "callhalf-" + id + ":0");
		put(body, "externalTrackingId", String.valueOf(id));
		req.status = 201;
		return new JSONObject().put("CallStartInfo", body).toString();
	}

	private String errorInfo(Req req, String summary) {
		try {
			JSONObject body = new JSONObject();
			put(body, "@xmlns", req.xmlns != null ? req.xmlns : "http://schema.broadsoft.com/xsi");
			put(body, "summary", summary);
			put(body, "summaryEnglish", summary);
			put(body, "errorCode", "4000");
			return new JSONObject().put("ErrorInfo", body).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** key: {"$": value}; a null value leaves the key out. */
	private static void put(JSONObject json, String key, String value) throws Exception {
		if (value != null)
			json.put(key, new JSONObject().put("$", value));
	}

	/** The "$" text of json[key], or null when absent or {}. */
	private static String dollar(JSONObject json, String key) {
		JSONObject value = json.optJSONObject(key);
		return value == null || !value.has("$") ? null : value.optString("$");
	}

	/** One element as a bare object, more as an array. */
	private static Object many(JSONArray list) throws Exception {
		return list.length() == 1 ? list.get(0) : list;
	}
}
