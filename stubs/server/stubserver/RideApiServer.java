// Stand-in for the ride-booking API (BaseConstants.BASE_URL) and the driving-directions host: a small
// working replacement written from the app's own callers, keeping its state in memory. Not the real service.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every API call is a form POST (a GET with a query string, or a JSON object body, is read the same
 * way) carrying apiusername and apipassword (or HTTP Basic credentials) and answers JSON with
 * "Status", "Ticket" and "Errors" (null on success, else [{"ErrorCode","ErrorMsg"}]); refusals are
 * sent with HTTP 200 and their code in "Status", as the app reads them. GET
 * /maps/api/directions/json answers in Google Directions' shape.
 */
public final class RideApiServer {

	public static final String DIRECTIONS_PATH = "/maps/api/directions/json";
	private static final String CUSTOMER = "/api/customer/";
	private static final int E_API = 100, E_MISSING = 101, E_LOGIN = 102, E_TAKEN = 103, E_NOT_FOUND = 104,
			E_STATE = 105, E_INVALID = 106, E_SERVER = 500;
	private static final double METRES_PER_MILE = 1609.344, CITY_SPEED_MPS = 30 / 3.6;

	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final HttpServer server;
	private final ExecutorService pool;
	private final Object lock = new Object();
	private volatile boolean logRequests;

	private final Operator systemTariff;
	private final List<Operator> operators;
	private final List<Address> addresses;
	private final Map<Integer, Customer> customers = new LinkedHashMap<>();
	private final Map<Integer, Ride> rides = new LinkedHashMap<>();
	private final Map<Integer, Bid> bids = new LinkedHashMap<>();
	private int nextCustomerId = 1, nextRideId = 1, nextBidId = 1, nextReviewId = 1;

	// ---- data kept in memory ------------------------------------------------------------------

	static final class Operator {
		int id;
		String name, email, phone;
		double baseFare, pricePerMile;
		List<Review> reviews = new ArrayList<>();
	}

	static final class Review {
		int id, rate;
		String text, date, reviewer;
	}

	static final class OperatorFile {
		Operator systemTariff;
		List<Operator> operators;
	}

	static final class AddressFile {
		List<Address> addresses;
	}

	/** Keys as APIAddress reads them. */
	static final class Address {
		@SerializedName("Id") int id;
		@SerializedName("DisplayName") String displayName;
		@SerializedName("Lat") double lat;
		@SerializedName("Long") double lng;
		@SerializedName("House") String house;
		@SerializedName("Street") String street;
		@SerializedName("Town") String town;
		@SerializedName("Postcode") String postcode;
		@SerializedName("Country") String country;
	}

	static final class Customer {
		int id;
		String email, password, token, firstName, lastName, phonePrefix, phone, facebookId, gcmRegId;
	}

	static final class Ride {
		int id, customerId, status, systemBidId;
		/** Every field the app posted, less the API and customer credentials. */
		final Map<String, String> fields = new LinkedHashMap<>();
		final List<Integer> bidIds = new ArrayList<>();
		String cancelReason;
		boolean rated;
	}

	static final class Bid {
		int id, rideId, operatorId;
		double price;
		boolean accepted, system;
		LocalDateTime validUntil;
	}

	/** A refusal: answered as {"Status": status, "Errors": [{"ErrorCode": code, "ErrorMsg": message}]}. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status, code;

		ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	// ---- start, stop, addresses ---------------------------------------------------------------

	private RideApiServer(int port) throws IOException {
		OperatorFile file = gson.fromJson(resource("operators.json"), OperatorFile.class);
		systemTariff = file.systemTariff;
		operators = file.operators;
		for (Operator op : operators)
			for (Review r : op.reviews)
				r.id = nextReviewId++;
		addresses = gson.fromJson(resource("addresses.json"), AddressFile.class).addresses;

		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ride-api-stand-in");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		// The dispatcher thread takes its daemon flag from the thread that starts the server.
		Thread starter = new Thread(server::start, "ride-api-stand-in-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts the stand-in on 127.0.0.1 at port (0 takes a free port). */
	public static RideApiServer start(int port) {
		try {
			return new RideApiServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String directionsUrl() {
		return baseUrl() + DIRECTIONS_PATH;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws InterruptedException {
		RideApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.logRequests = true;
		System.out.println("Ride-booking API stand-in at " + s.baseUrl());
		System.out.println("Driving directions at " + s.directionsUrl());
		new CountDownLatch(1).await();
	}

	/** The GCM id the customer with this email registered last, or null. */
	public String gcmRegId(String email) {
		synchronized (lock) {
			Customer c = byEmail(email);
			return c == null ? null : c.gcmRegId;
		}
	}

	/** What an operator's call to /api/operator/complete-ride does: an accepted ride becomes completed. */
	public void completeRide(int jobId) {
		synchronized (lock) {
			complete(Map.of("jobId", Integer.toString(jobId)));
		}
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = RideApiServer.class.getResourceAsStream(name)) {
			if (in == null)
				throw new IOException(name + " is not on the classpath next to stubserver.RideApiServer");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---- HTTP ---------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals(DIRECTIONS_PATH)) {
				code = directions(ex);
				return;
			}
			Map<String, String> p = params(ex);
			basicAuth(ex, p);
			if (blank(p.get("apiusername")) || blank(p.get("apipassword"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ride-booking API\"");
				code = 401;
				send(ex, code, error(401, E_API, "Missing API user name or password"));
				return;
			}
			Map<String, Object> reply;
			try {
				synchronized (lock) {
					reply = route(path, p);
				}
				if (reply == null)
					code = 404;
			} catch (ApiError e) {
				reply = error(e.status, e.code, e.getMessage());
			}
			send(ex, code, reply != null ? reply : error(404, E_NOT_FOUND, "No such endpoint: " + path));
		} catch (Exception e) {
			code = 500;
			send(ex, code, error(500, E_SERVER, "Server error: " + e));
		} finally {
			ex.close();
			if (logRequests)
				System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
		}
	}

	private Map<String, Object> route(String path, Map<String, String> p) {
		String n = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		switch (n) {
		case CUSTOMER + "create": return createCustomer(p);
		case CUSTOMER + "login": return customerReply(auth(p), false);
		case CUSTOMER + "loginWithFB": return loginWithFacebook(p);
		case CUSTOMER + "update-customer": return updateCustomer(p);
		case CUSTOMER + "change-password": return changePassword(p);
		case CUSTOMER + "registerGCMRegId": return registerGcm(p);
		case CUSTOMER + "create-ride": return createRide(p, false);
		case CUSTOMER + "create-private-booking": return createRide(p, true);
		case CUSTOMER + "get-rides": return listRides(p, "OpenJobs", false);
		case CUSTOMER + "get-history": return listRides(p, "HistoryJobs", true);
		case CUSTOMER + "book-ride": return bookRide(p);
		case CUSTOMER + "cancel-ride": return cancelRide(p);
		case CUSTOMER + "rate-sp": return rate(p);
		case "/api/general/geocode": return geocode(p);
		case "/api/operator/complete-ride": return complete(p);
		case "/api/operator/place-bid": return placeBid(p);
		default:
			if (n.startsWith(CUSTOMER + "get-rides/"))
				return rideDetails(p, n.substring((CUSTOMER + "get-rides/").length()));
			return null;
		}
	}

	private void send(HttpExchange ex, int code, Object body) throws IOException {
		// Non-ASCII characters go out as JSON unicode escapes, so the reply reads the same in any client charset.
		String json = gson.toJson(body);
		StringBuilder sb = new StringBuilder(json.length());
		for (char ch : json.toCharArray())
			if (ch < 128)
				sb.append(ch);
			else
				sb.append(String.format("\\u%04x", (int) ch));
		byte[] bytes = sb.toString().getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Query string and body fields; the body as a form (in its charset, else UTF-8 or Latin-1) or a JSON object. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), null, p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
		if (type.contains("json") && body.length > 0) {
			JsonElement root;
			try {
				root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			} catch (RuntimeException e) { // not JSON: no fields, so the call is refused for want of them
				return p;
			}
			if (root.isJsonObject())
				for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet())
					if (!e.getValue().isJsonNull())
						p.putIfAbsent(e.getKey(), e.getValue().isJsonPrimitive()
								? e.getValue().getAsString() : e.getValue().toString());
		} else {
			Charset cs = null;
			int at = type.indexOf("charset=");
			try {
				if (at >= 0)
					cs = Charset.forName(type.substring(at + 8).split("[;\\s]")[0].replace("\"", ""));
			} catch (IllegalArgumentException unknownCharset) {
			}
			parseForm(new String(body, StandardCharsets.ISO_8859_1), cs, p);
		}
		return p;
	}

	private static void parseForm(String raw, Charset cs, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq), cs);
			into.putIfAbsent(key, eq < 0 ? "" : urlDecode(pair.substring(eq + 1), cs));
		}
	}

	private static String urlDecode(String s, Charset cs) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '+')
				bytes.write(' ');
			else if (ch == '%' && i + 2 < s.length()
					&& Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (ch < 256)
				bytes.write(ch);
			else
				bytes.writeBytes(String.valueOf(ch).getBytes(StandardCharsets.UTF_8));
		}
		byte[] b = bytes.toByteArray();
		if (cs != null)
			return new String(b, cs);
		try { // HttpClient's form entity without a charset sends Latin-1: take UTF-8 only when it decodes cleanly
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	/** HTTP Basic credentials stand for apiusername and apipassword when the fields are absent. */
	private static void basicAuth(HttpExchange ex, Map<String, String> p) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6) || !blank(p.get("apiusername")))
			return;
		try {
			String pair = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			if (colon > 0) {
				p.put("apiusername", pair.substring(0, colon));
				p.put("apipassword", pair.substring(colon + 1));
			}
		} catch (IllegalArgumentException ignored) {
		}
	}

	// ---- replies ------------------------------------------------------------------------------

	private static Map<String, Object> ok(Customer c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Status", 200);
		m.put("Ticket", c == null ? "" : c.token);
		m.put("Errors", null);
		return m;
	}

	private static Map<String, Object> error(int status, int code, String message) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("ErrorCode", code);
		e.put("ErrorMsg", message);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Status", status);
		m.put("Ticket", "");
		m.put("Errors", List.of(e));
		return m;
	}

	/** APILoginResponse's keys; with the password, RegistrationLoginResponse's. */
	private static Map<String, Object> customerReply(Customer c, boolean withPassword) {
		Map<String, Object> m = ok(c);
		m.put("Id", c.id);
		m.put("Email", c.email);
		m.put("FirstName", nz(c.firstName));
		m.put("LastName", nz(c.lastName));
		m.put("PrimaryDial", nz(c.phonePrefix));
		m.put("MobileNumber", nz(c.phone));
		m.put("Token", c.token);
		if (withPassword)
			m.put("Password", c.password);
		return m;
	}

	/** APIBookRideResponse's keys: the ride (with its bids) in "OpenJobs". */
	private Map<String, Object> rideReply(Customer c, Ride ride, Bid bid) {
		Map<String, Object> m = ok(c);
		m.put("JobID", ride.id);
		m.put("BidID", bid != null ? bid.id : 0);
		m.put("OpenJobs", List.of(jobJson(ride)));
		return m;
	}

	private Map<String, Object> jobJson(Ride r) {
		Map<String, String> f = r.fields;
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Id", r.id);
		m.put("JStatus", r.status);
		for (String end : new String[] { "from", "to" }) {
			String key = end.equals("from") ? "FromAddress" : "ToAddress";
			m.put(key + "DisplayName", nz(f.get(end + "AddressDisplayName")));
			m.put(key + "Lat", dbl(f.get(end + "AddressLat"), 0));
			m.put(key + "Long", dbl(f.get(end + "AddressLong"), 0));
			for (String part : new String[] { "House", "Street", "Town", "Postcode", "Country" })
				m.put(key + part, nz(f.get(end + "Address" + part)));
		}
		for (String part : new String[] { "Year", "Month", "Day", "Hour", "Min" })
			m.put("JobDateTime" + part, integer(f.get("dateTime" + part), 0));
		for (String part : new String[] { "Year", "Month", "Day", "Hour", "Min" })
			m.put("ReturnDateTime" + part, integer(f.get("dateTimeReturn" + part), 0));
		m.put("ReturnRide", returnRide(r));
		m.put("Passengers", integer(f.get("pax"), 1));
		m.put("Luggage", integer(f.get("lug"), 0));
		m.put("SpecialServices", integer(f.get("specialRequests"), 0));
		m.put("FlightPart1", nz(f.get("flightAirLine")));
		m.put("FlightPart2", nz(f.get("flightNumber")));
		m.put("Instructions", nz(f.get("driverInstructions")));
		m.put("MyPrice", dbl(f.get("myPrice"), 0));
		m.put("SystemBidId", r.systemBidId);
		m.put("PrivateBooking", "true".equalsIgnoreCase(f.get("privateBooking")));
		m.put("CancelReason", r.cancelReason);
		m.put("Rated", r.rated);
		double lowest = Double.MAX_VALUE;
		for (int id : r.bidIds)
			lowest = Math.min(lowest, bids.get(id).price);
		List<Object> list = new ArrayList<>();
		boolean lowestGiven = false;
		for (int id : r.bidIds) {
			Bid b = bids.get(id);
			boolean isLowest = !lowestGiven && b.price == lowest;
			lowestGiven |= isLowest;
			list.add(bidJson(b, isLowest));
		}
		m.put("Bids", list);
		return m;
	}

	/** APIBid's keys; every Boolean is present. */
	private Map<String, Object> bidJson(Bid b, boolean lowest) {
		Operator op = operator(b.operatorId);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Id", b.id);
		m.put("Price", b.price);
		m.put("JobID", b.rideId);
		m.put("ValidUntilYear", b.validUntil.getYear());
		m.put("ValidUntilMonth", b.validUntil.getMonthValue());
		m.put("ValidUntilDay", b.validUntil.getDayOfMonth());
		m.put("ValidUntilHour", b.validUntil.getHour());
		m.put("ValidUntilMin", b.validUntil.getMinute());
		m.put("Accepted", b.accepted);
		m.put("AvgRating", b.system ? 0 : avgRating(op));
		m.put("AutoBid", !b.system);
		m.put("Visible", true);
		m.put("SystemBid", b.system);
		m.put("LowestBid", lowest);
		m.put("ServiceProviderContactNumber", b.system ? "" : op.phone);
		m.put("ServiceProviderEmail", b.system ? "" : op.email);
		m.put("ServiceProviderID", b.operatorId);
		m.put("ServiceProviderName", op.name);
		List<Object> reviews = new ArrayList<>();
		if (!b.system)
			for (Review r : op.reviews) { // oldest first; BidId is the bid listed, as the app files reviews by it
				Map<String, Object> rm = new LinkedHashMap<>();
				rm.put("Id", r.id);
				rm.put("Review", r.text);
				rm.put("Rate", r.rate);
				rm.put("BidId", b.id);
				rm.put("_serviceProviderID", op.id);
				rm.put("ReviewerName", r.reviewer);
				rm.put("ReviewDate", r.date);
				reviews.add(rm);
			}
		m.put("CustomerReviews", reviews);
		return m;
	}

	private static int avgRating(Operator op) {
		if (op.reviews.isEmpty())
			return 0;
		double sum = 0;
		for (Review r : op.reviews)
			sum += r.rate;
		return (int) Math.round(sum / op.reviews.size());
	}

	// ---- customers ----------------------------------------------------------------------------

	/** email/password, cususername/cuspassword, or the token (custoken) that login and registration hand out. */
	private Customer auth(Map<String, String> p) {
		String email = firstNonBlank(p.get("cususername"), p.get("email"));
		String password = firstNonBlank(p.get("cuspassword"), p.get("password"));
		String token = p.get("custoken");
		if (!blank(password)) {
			if (blank(email))
				throw new ApiError(400, E_MISSING, "Email address is required");
			Customer c = byEmail(email);
			if (c == null || c.password == null || !c.password.equals(password))
				throw new ApiError(401, E_LOGIN, "Invalid email or password");
			return c;
		}
		if (!blank(token)) {
			Customer c = byToken(token);
			if (c == null || (!blank(email) && !email.trim().equalsIgnoreCase(nz(c.email))))
				throw new ApiError(401, E_LOGIN, "Invalid email or customer token");
			return c;
		}
		throw new ApiError(401, E_LOGIN, "A password or a customer token is required");
	}

	private Customer byEmail(String email) {
		if (blank(email))
			return null;
		for (Customer c : customers.values())
			if (email.trim().equalsIgnoreCase(c.email))
				return c;
		return null;
	}

	private Customer byToken(String token) {
		for (Customer c : customers.values())
			if (token.equals(c.token))
				return c;
		return null;
	}

	private Customer register(Customer c, String email, String token) {
		c.id = nextCustomerId++;
		c.email = email;
		c.token = token != null ? token : UUID.randomUUID().toString();
		customers.put(c.id, c);
		return c;
	}

	/** Names (never blank) and phone from the form; throws before changing anything. */
	private static void setDetails(Customer c, Map<String, String> p) {
		String first = p.get("firstName"), last = p.get("lastName");
		if ((first != null && blank(first)) || (last != null && blank(last)))
			throw new ApiError(400, E_MISSING, "First and last name are required");
		if (first != null)
			c.firstName = first.trim();
		if (last != null)
			c.lastName = last.trim();
		String prefix = firstNonNull(p.get("phonePrefix"), p.get("primaryDial"));
		String phone = firstNonNull(p.get("phone"), p.get("primaryPhone"));
		if (prefix != null)
			c.phonePrefix = prefix.trim();
		if (phone != null)
			c.phone = phone.trim();
	}

	private Map<String, Object> createCustomer(Map<String, String> p) {
		String email = nz(p.get("email")).trim();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new ApiError(400, E_INVALID, "A valid email address is required");
		if (byEmail(email) != null)
			throw new ApiError(409, E_TAKEN, "This email address is already registered");
		String password = p.get("password"), token = p.get("custoken");
		if (blank(password) && blank(token))
			throw new ApiError(400, E_MISSING, "A password or a customer token is required");
		if (blank(password) && byToken(token) != null)
			throw new ApiError(409, E_TAKEN, "This customer token is already in use");
		Customer c = new Customer();
		setDetails(c, p); // checks before anything changes
		c.password = blank(password) ? null : password;
		return customerReply(register(c, email, blank(password) ? token : null), false);
	}

	private Map<String, Object> loginWithFacebook(Map<String, String> p) {
		String fb = p.get("facebookId"), email = nz(p.get("email")).trim();
		if (blank(fb))
			throw new ApiError(400, E_MISSING, "A Facebook id is required");
		Customer c = null;
		for (Customer k : customers.values())
			if (fb.equals(k.facebookId))
				c = k;
		if (c == null && (c = byEmail(email)) == null)
			c = register(new Customer(), email.isEmpty() ? null : email, null);
		c.facebookId = fb;
		if (blank(c.firstName) && !blank(p.get("firstName")))
			c.firstName = p.get("firstName").trim();
		if (blank(c.lastName) && !blank(p.get("lastName")))
			c.lastName = p.get("lastName").trim();
		return customerReply(c, false);
	}

	private Map<String, Object> updateCustomer(Map<String, String> p) {
		Customer c = auth(p);
		setDetails(c, p);
		return customerReply(c, true);
	}

	private Map<String, Object> changePassword(Map<String, String> p) {
		Customer c = auth(p);
		String p1 = p.get("password1"), p2 = p.get("password2");
		if (blank(p1) || blank(p2))
			throw new ApiError(400, E_MISSING, "Enter the new password twice");
		if (!p1.equals(p2))
			throw new ApiError(400, E_INVALID, "The two passwords do not match");
		c.password = p1;
		return customerReply(c, true);
	}

	private Map<String, Object> registerGcm(Map<String, String> p) {
		Customer c = auth(p);
		if (blank(p.get("GCMRegId")))
			throw new ApiError(400, E_MISSING, "A GCM registration id is required");
		c.gcmRegId = p.get("GCMRegId");
		Map<String, Object> m = ok(c);
		m.put("GCMRegId", c.gcmRegId);
		return m;
	}

	// ---- rides --------------------------------------------------------------------------------

	private Map<String, Object> createRide(Map<String, String> p, boolean privateBooking) {
		Customer c = auth(p);
		Ride r = new Ride();
		for (Map.Entry<String, String> e : p.entrySet())
			if (!List.of("apiusername", "apipassword", "cususername", "cuspassword", "custoken", "email", "password")
					.contains(e.getKey()))
				r.fields.put(e.getKey(), e.getValue());
		Map<String, String> f = r.fields;
		for (String end : new String[] { "from", "to" }) {
			if (blank(f.get(end + "AddressDisplayName")))
				throw new ApiError(400, E_MISSING, (end.equals("from") ? "Pickup" : "Destination") + " address is required");
			double lat = dbl(f.get(end + "AddressLat"), Double.NaN), lng = dbl(f.get(end + "AddressLong"), Double.NaN);
			if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180))
				throw new ApiError(400, E_INVALID, (end.equals("from") ? "Pickup" : "Destination") + " coordinates are invalid");
		}
		LocalDateTime pickup = dateTime(f, "dateTime");
		if (pickup == null)
			throw new ApiError(400, E_INVALID, "Pickup date and time are invalid");
		LocalDateTime back = dateTime(f, "dateTimeReturn");
		if (returnRide(r) && (back == null || !back.isAfter(pickup)))
			throw new ApiError(400, E_INVALID, "The return date and time must come after the pickup");
		int pax = integer(f.get("pax"), 1);
		if (pax < 1 || integer(f.get("lug"), 0) < 0)
			throw new ApiError(400, E_INVALID, "Passengers and luggage are invalid");
		List<Operator> bidders = operators;
		if (privateBooking) {
			Operator op = operator(integer(f.get("spId"), -1));
			if (op == null || op == systemTariff)
				throw new ApiError(404, E_NOT_FOUND, "Unknown operator for a private booking");
			bidders = List.of(op);
		}
		r.id = nextRideId++;
		r.customerId = c.id;
		r.status = 1;
		rides.put(r.id, r);
		double miles = miles(r);
		for (Operator op : bidders)
			addBid(r, op, price(op, miles, pax, returnRide(r)), false, pickup);
		if (!privateBooking)
			r.systemBidId = addBid(r, systemTariff, price(systemTariff, miles, pax, returnRide(r)), true, pickup).id;

		Map<String, Object> m = ok(c);
		m.put("JobID", r.id);
		List<Object> legacy = new ArrayList<>(); // the "bids" key in object/Bid's shape (whole pounds)
		for (int id : r.bidIds) {
			Bid b = bids.get(id);
			Operator op = operator(b.operatorId);
			Map<String, Object> lb = new LinkedHashMap<>();
			lb.put("bidID", b.id);
			lb.put("rideID", r.id);
			lb.put("operatorName", op.name);
			lb.put("validTo", b.validUntil.toString().replace('T', ' '));
			lb.put("accepted", 0);
			lb.put("operatorRating", b.system ? 0 : avgRating(op));
			lb.put("price", (int) Math.round(b.price));
			List<Object> reviews = new ArrayList<>();
			if (!b.system)
				for (Review rv : op.reviews)
					reviews.add(Map.of("score", rv.rate, "reviewText", rv.text));
			lb.put("operatorReviews", reviews);
			legacy.add(lb);
		}
		m.put("bids", legacy);
		return m;
	}

	private Bid addBid(Ride r, Operator op, double price, boolean system, LocalDateTime pickup) {
		Bid b = new Bid();
		b.id = nextBidId++;
		b.rideId = r.id;
		b.operatorId = system ? 0 : op.id;
		b.price = price;
		b.system = system;
		LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
		b.validUntil = pickup != null && pickup.isAfter(now) ? pickup : now.plusDays(1);
		bids.put(b.id, b);
		r.bidIds.add(b.id);
		return b;
	}

	/** Base fare plus the rate per mile; 10% more above four passengers; a return ride pays the leg twice. */
	private static double price(Operator op, double miles, int pax, boolean returnRide) {
		double p = op.baseFare + op.pricePerMile * miles;
		if (pax > 4)
			p *= 1.10;
		if (returnRide)
			p *= 2;
		return BigDecimal.valueOf(p).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	private static double miles(Ride r) {
		Map<String, String> f = r.fields;
		return metres(dbl(f.get("fromAddressLat"), 0), dbl(f.get("fromAddressLong"), 0),
				dbl(f.get("toAddressLat"), 0), dbl(f.get("toAddressLong"), 0)) / METRES_PER_MILE;
	}

	private Operator operator(int id) {
		if (id == 0)
			return systemTariff;
		for (Operator op : operators)
			if (op.id == id)
				return op;
		return null;
	}

	private Ride ownRide(Customer c, String jobId) {
		Ride r = rides.get(integer(jobId, -1));
		if (r == null || r.customerId != c.id)
			throw new ApiError(404, E_NOT_FOUND, "Unknown ride");
		return r;
	}

	private Bid acceptedBid(Ride r) {
		for (int id : r.bidIds)
			if (bids.get(id).accepted)
				return bids.get(id);
		return null;
	}

	/** Open rides: open, accepted, and completed but not yet rated. History: cancelled, completed, expired. */
	private Map<String, Object> listRides(Map<String, String> p, String key, boolean history) {
		Customer c = auth(p);
		List<Object> list = new ArrayList<>();
		for (Ride r : rides.values()) {
			if (r.customerId != c.id)
				continue;
			boolean open = r.status == 1 || r.status == 2 || (r.status == 4 && !r.rated);
			if (history ? r.status >= 3 : open)
				list.add(jobJson(r));
		}
		Map<String, Object> m = ok(c);
		m.put(key, list);
		return m;
	}

	private Map<String, Object> rideDetails(Map<String, String> p, String jobId) {
		Customer c = auth(p);
		Ride r = ownRide(c, jobId);
		return rideReply(c, r, acceptedBid(r));
	}

	private Map<String, Object> bookRide(Map<String, String> p) {
		Customer c = auth(p);
		Ride r = ownRide(c, p.get("jobId"));
		Bid b = bids.get(integer(p.get("bidId"), -1));
		if (b == null || b.rideId != r.id)
			throw new ApiError(404, E_NOT_FOUND, "Unknown bid");
		if (r.status != 1 && r.status != 2)
			throw new ApiError(409, E_STATE, "This ride can no longer be booked");
		for (int id : r.bidIds)
			bids.get(id).accepted = false;
		b.accepted = true;
		r.status = 2;
		if (p.get("driverInstructions") != null)
			r.fields.put("driverInstructions", p.get("driverInstructions"));
		return rideReply(c, r, b);
	}

	private Map<String, Object> cancelRide(Map<String, String> p) {
		Customer c = auth(p);
		Ride r = ownRide(c, p.get("jobId"));
		if (r.status != 1 && r.status != 2)
			throw new ApiError(409, E_STATE, "This ride can no longer be cancelled");
		r.status = 3;
		r.cancelReason = nz(p.get("reason"));
		return rideReply(c, r, acceptedBid(r));
	}

	private Map<String, Object> rate(Map<String, String> p) {
		Customer c = auth(p);
		Bid b = bids.get(integer(p.get("bidId"), -1));
		Ride r = b == null ? null : rides.get(b.rideId);
		if (r == null || r.customerId != c.id)
			throw new ApiError(404, E_NOT_FOUND, "Unknown bid");
		if (r.status != 4)
			throw new ApiError(409, E_STATE, "Only a completed ride can be rated");
		if (!b.accepted)
			throw new ApiError(409, E_STATE, "Only the operator who did the ride can be rated");
		if (r.rated)
			throw new ApiError(409, E_STATE, "This ride has already been rated");
		double rating = dbl(p.get("rating"), Double.NaN);
		if (!(rating >= 1 && rating <= 5))
			throw new ApiError(400, E_INVALID, "The rating must be from 1 to 5");
		Review rv = new Review();
		rv.id = nextReviewId++;
		rv.rate = (int) Math.round(rating);
		rv.text = nz(p.get("review")).trim();
		rv.date = LocalDate.now().toString();
		rv.reviewer = (nz(c.firstName) + " " + (blank(c.lastName) ? "" : c.lastName.trim().charAt(0) + ".")).trim();
		operator(b.operatorId).reviews.add(rv);
		r.rated = true;
		return rideReply(c, r, b);
	}

	/** The operator's side: an accepted ride (status 2) is done (status 4). */
	private Map<String, Object> complete(Map<String, String> p) {
		Ride r = rides.get(integer(p.get("jobId"), -1));
		if (r == null)
			throw new ApiError(404, E_NOT_FOUND, "Unknown ride");
		if (r.status != 2)
			throw new ApiError(409, E_STATE, "Only an accepted ride can be completed");
		r.status = 4;
		Map<String, Object> m = ok(null);
		m.put("JobID", r.id);
		m.put("JStatus", r.status);
		return m;
	}

	/** The operator's side: a new quote (new bid id) on an open ride, replacing its earlier one. */
	private Map<String, Object> placeBid(Map<String, String> p) {
		Ride r = rides.get(integer(p.get("jobId"), -1));
		if (r == null)
			throw new ApiError(404, E_NOT_FOUND, "Unknown ride");
		Operator op = operator(integer(p.get("spId"), -1));
		if (op == null || op == systemTariff)
			throw new ApiError(404, E_NOT_FOUND, "Unknown operator");
		if (r.status != 1)
			throw new ApiError(409, E_STATE, "Only an open ride takes bids");
		double price = p.get("price") == null ? price(op, miles(r), integer(r.fields.get("pax"), 1), returnRide(r))
				: dbl(p.get("price"), Double.NaN);
		if (!(price > 0))
			throw new ApiError(400, E_INVALID, "The price must be above 0");
		r.bidIds.removeIf(id -> bids.get(id).operatorId == op.id && !bids.get(id).system);
		Bid b = addBid(r, op, BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue(), false,
				dateTime(r.fields, "dateTime"));
		Map<String, Object> m = ok(null);
		m.put("JobID", r.id);
		m.put("BidID", b.id);
		return m;
	}

	// ---- addresses ----------------------------------------------------------------------------

	/** Addresses whose display name, street, town or postcode hold the term (or each of its words), case and spaces aside. */
	private Map<String, Object> geocode(Map<String, String> p) {
		String q = p.get("q");
		if (blank(q))
			throw new ApiError(400, E_MISSING, "A search term is required");
		String whole = norm(q);
		String[] words = q.trim().split("[\\s,]+");
		List<Address> found = new ArrayList<>();
		for (Address a : addresses) {
			String[] fields = { norm(a.displayName), norm(a.street), norm(a.town), norm(a.postcode) };
			boolean all = true;
			for (String w : words)
				all &= !norm(w).isEmpty() && anyContains(fields, norm(w));
			if (anyContains(fields, whole) || all)
				found.add(a);
		}
		Map<String, Object> m = ok(null);
		m.put("Results", found);
		return m;
	}

	private static boolean anyContains(String[] fields, String term) {
		if (term.isEmpty())
			return false;
		for (String f : fields)
			if (f.contains(term))
				return true;
		return false;
	}

	private static String norm(String s) {
		return nz(s).toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
	}

	// ---- directions ---------------------------------------------------------------------------

	/** A dog-leg route: along the latitude to the destination's, then along the longitude, in about ten steps. */
	private int directions(HttpExchange ex) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		// Only origin and destination are read; Google's service also honours parameters such as
		// mode, waypoints, alternatives, units and language, which are all ignored here.
		parseForm(ex.getRequestURI().getRawQuery(), null, q);
		// Each end must be a "LAT,LNG" pair within range; Google's service also takes addresses
		// and place ids, which here get INVALID_REQUEST.
		double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
		if (o == null || d == null) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("status", "INVALID_REQUEST");
			m.put("error_message", "origin and destination must each be given as LAT,LNG");
			m.put("routes", List.of());
			send(ex, 400, m);
			return 400;
		}
		// Not a road route: the path runs along the origin's meridian to the destination's
		// latitude, then along that parallel, where Google follows roads; e.g. 51.50,-0.12 to
		// 51.52,-0.10 turns at the corner 51.52,-0.12.
		double[] corner = { d[0], o[1] };
		double len1 = metres(o[0], o[1], corner[0], corner[1]), len2 = metres(corner[0], corner[1], d[0], d[1]);
		int n1 = 0, n2 = 0;
		if (len1 + len2 > 0) {
			n1 = len1 == 0 ? 0 : Math.max(1, (int) Math.round(10 * len1 / (len1 + len2)));
			n2 = len2 == 0 ? 0 : Math.max(1, 10 - n1);
		}
		String dir1 = d[0] >= o[0] ? "north" : "south", dir2 = d[1] >= o[1] ? "east" : "west";
		String turn = dir1.equals("north") == dir2.equals("east") ? "right" : "left";
		List<double[]> points = new ArrayList<>();
		points.add(o);
		for (int i = 1; i <= n1; i++)
			points.add(new double[] { o[0] + (corner[0] - o[0]) * i / n1, o[1] });
		for (int i = 1; i <= n2; i++)
			points.add(new double[] { corner[0], corner[1] + (d[1] - corner[1]) * i / n2 });
		if (points.size() == 1)
			points.add(d);

		List<Object> steps = new ArrayList<>();
		double total = 0;
		for (int i = 1; i < points.size(); i++) {
			double[] a = points.get(i - 1), b = points.get(i);
			double m = metres(a[0], a[1], b[0], b[1]);
			total += m;
			boolean second = i > n1 && n2 > 0;
			String way = second ? dir2 : dir1;
			String text = i == 1 ? "Head <b>" + way + "</b>"
					: second && i == n1 + 1 ? "Turn <b>" + turn + "</b> and head <b>" + way + "</b>"
					: "Continue <b>" + way + "</b>";
			Map<String, Object> step = new LinkedHashMap<>();
			step.put("distance", distance(m));
			step.put("duration", duration(m));
			step.put("start_location", location(a));
			step.put("end_location", location(b));
			step.put("html_instructions", text);
			if (second && i == n1 + 1 && n1 > 0)
				step.put("maneuver", "turn-" + turn);
			step.put("polyline", Map.of("points", polyline(List.of(a, b))));
			// Always DRIVING here, whatever mode was asked for.
			step.put("travel_mode", "DRIVING");
			steps.add(step);
		}
		Map<String, Object> leg = new LinkedHashMap<>();
		leg.put("distance", distance(total));
		leg.put("duration", duration(total));
		// Google gives a geocoded street address; here it is the nearest known address within 300
		// m, else the coordinates as text.
		leg.put("start_address", placeName(o));
		leg.put("end_address", placeName(d));
		leg.put("start_location", location(o));
		leg.put("end_location", location(d));
		leg.put("steps", steps);
		leg.put("via_waypoint", List.of());
		Map<String, Object> route = new LinkedHashMap<>();
		// Google's summary names the main roads; here it names the compass headings, e.g. "North
		// then east".
		route.put("summary", n1 > 0 && n2 > 0 ? cap(dir1) + " then " + dir2 : cap(n2 > 0 ? dir2 : dir1));
		route.put("bounds", Map.of("northeast", location(new double[] { Math.max(o[0], d[0]), Math.max(o[1], d[1]) }),
				"southwest", location(new double[] { Math.min(o[0], d[0]), Math.min(o[1], d[1]) })));
		route.put("copyrights", "Route from the ride-booking stand-in");
		route.put("legs", List.of(leg));
		route.put("overview_polyline", Map.of("points", polyline(points)));
		route.put("warnings", List.of());
		route.put("waypoint_order", List.of());
		Map<String, Object> m = new LinkedHashMap<>();
		// Always exactly one route with one leg; alternatives are never offered, unlike Google's
		// service when asked for them.
		m.put("routes", List.of(route));
		m.put("status", "OK");
		send(ex, 200, m);
		return 200;
	}

	private static double[] latLng(String s) {
		if (s == null)
			return null;
		String[] parts = s.split(",");
		if (parts.length != 2)
			return null;
		double lat = dbl(parts[0], Double.NaN), lng = dbl(parts[1], Double.NaN);
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] { lat, lng } : null;
	}

	/** The nearest known address within 300 m, else the coordinates. */
	private String placeName(double[] p) {
		Address best = null;
		double bestM = 300;
		for (Address a : addresses) {
			double m = metres(p[0], p[1], a.lat, a.lng);
			if (m <= bestM) {
				best = a;
				bestM = m;
			}
		}
		return best != null ? best.displayName : String.format(Locale.ROOT, "%.6f,%.6f", p[0], p[1]);
	}

	private static Map<String, Object> location(double[] p) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("lat", Math.round(p[0] * 1e7) / 1e7);
		m.put("lng", Math.round(p[1] * 1e7) / 1e7);
		return m;
	}

	private static Map<String, Object> distance(double metres) {
		long v = Math.round(metres);
		// Always metric with UK number format, where Google's service follows the units and
		// language parameters.
		return Map.of("text", v < 1000 ? v + " m" : String.format(Locale.UK, "%.1f km", metres / 1000), "value", v);
	}

	private static Map<String, Object> duration(double metres) {
		// Times come from the distance at a fixed 30 km/h, not from road or traffic data as
		// Google's do: 1000 m gives 120 s, shown as "2 mins".
		long s = Math.round(metres / CITY_SPEED_MPS), min = Math.max(1, Math.round(s / 60.0));
		String text = min < 60 ? min + (min == 1 ? " min" : " mins")
				: (min / 60) + (min / 60 == 1 ? " hour " : " hours ") + (min % 60) + " mins";
		return Map.of("text", text, "value", s);
	}

	/** Google's encoded polyline format. */
	private static String polyline(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] { lat - lastLat, lng - lastLng }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				while (v >= 0x20) {
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	// ---- small helpers ------------------------------------------------------------------------

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static boolean returnRide(Ride r) {
		return "true".equalsIgnoreCase(nz(r.fields.get("returnRide")).trim());
	}

	private static LocalDateTime dateTime(Map<String, String> f, String prefix) {
		try {
			return LocalDateTime.of(integer(f.get(prefix + "Year"), -1), integer(f.get(prefix + "Month"), -1),
					integer(f.get(prefix + "Day"), -1), integer(f.get(prefix + "Hour"), -1),
					integer(f.get(prefix + "Min"), -1));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int integer(String s, int fallback) {
		try {
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static double dbl(String s, double fallback) {
		try {
			double v = Double.parseDouble(nz(s).trim());
			return Double.isFinite(v) ? v : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String firstNonBlank(String a, String b) {
		return blank(a) ? b : a;
	}

	private static String firstNonNull(String a, String b) {
		return a != null ? a : b;
	}

	private static String cap(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
