/*
 * Stand-in for the payment gateway and register web servers that the app calls at
 * https://<Constants.hostNames[HostNameIndex]>/...: /LicenseRegistration/Default.aspx, /cashregister/CRWS/CR.asmx/<method>
 * (Login2, DrawerAmount2, Get* syncs, ProcessCustomers, ProcessTransaction, ProcessCashAdvance, Send/ValidateSecurityCode,
 * UpdateSecurityProfile, ValidateOverrideCode3), /comsgate.asp, /scripts/email.aspx, /apis/TransactionsEmails.aspx,
 * /paymentsmanager/Signature/SignatureCapture.asp, /chargeanywheremanager/LogAuditMessage.asp and the image paths
 * under /RemoteFiles/. Its users, managers, catalogue, customers, promotions and device settings come from
 * server-data.xml beside this file; replies are computed from the request and that state.
 * The licence registration always refuses (a licence server stand-in grants nothing).
 *
 * Start it in a test with one line:   StandInServer.start();
 * (idempotent: once per JVM/class loader; it returns the loopback address it serves on). StandInServer.reset() also
 * puts its state back to that of the data file, for a test that must not see what earlier tests sent.
 * It binds HTTPS port 443 on the first free loopback address 127.0.0.N (N >= 2), so several test JVMs can run at once,
 * and maps the app's host names to that address in the file named by -Djdk.net.hosts.file, which the JDK re-reads on
 * each look-up. The app keeps its https:// URLs; the JVM settings (surefire argLine in pom.xml, files made at build
 * time by the pom's antrun "stand-in" step in target/stand-in/) are:
 *   -Djdk.net.hosts.file=target/stand-in/hosts  -Djavax.net.ssl.trustStore=target/stand-in/trust.p12
 *   -Djavax.net.ssl.trustStorePassword=standin  -Dstandin.keyStore=target/stand-in/server.p12
 *   -Dstandin.data=stubs/com/belberen/stub/server/server-data.xml  -Dsun.net.inetaddr.ttl=0
 * By hand (after mvn test-compile), with the same settings:
 *   java -cp target/classes <the -D settings> com.belberen.stub.server.StandInServer
 * Port 443 on a loopback address needs root (or a lowered net.ipv4.ip_unprivileged_port_start).
 */
package com.belberen.stub.server;

import com.belberen.utils.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class StandInServer {

	private static StandInServer instance;

	private final String address;
	private Element data;
	private Element terminal;
	private BigDecimal cardLimit;
	private int maxLoginAttempts;
	private final Map<String, Element> users = new LinkedHashMap<>();
	private final Map<String, Integer> failedLogins = new HashMap<>();
	private final Map<String, Integer> openShifts = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> profiles = new HashMap<>();
	private final Map<String, String> securityCodes = new HashMap<>();
	private final List<String> customers = new ArrayList<>();
	private final Set<String> unsynced = new HashSet<>(Arrays.asList("Register", "Category", "Product", "Customer", "Promotion"));
	private final Set<String> transactionRefs = new HashSet<>();
	private final List<String> sentMail = new ArrayList<>();
	private final List<String> auditLog = new ArrayList<>();
	private final Map<String, String> signatures = new HashMap<>();
	private final Map<String, BigDecimal> giftBalances = new HashMap<>();
	private int lastShiftId = 1000;
	private int lastInvoice = 500000;
	private int lastCustomerId;
	private int codesSent;

	/**
	 * Starts the server once (per JVM and class loader) and returns the loopback address it serves on. Robolectric loads
	 * this class once per sandbox, so a started one points the host names back at itself: the sandbox that asks gets the calls.
	 */
	public static synchronized String start() {
		try {
			if (instance == null) {
				instance = new StandInServer();
			} else {
				instance.mapHostNames(Path.of(System.getProperty("jdk.net.hosts.file")));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Server stand-in could not start: " + e, e);
		}
		return instance.address;
	}

	/** Starts the server if needed and puts it back in the state of its data file (for tests that must not see earlier ones). */
	public static synchronized void reset() {
		start();
		try {
			instance.load();
		} catch (Exception e) {
			throw new IllegalStateException("Server stand-in could not reload its data: " + e, e);
		}
	}

	/** The last security code the stand-in "e-mailed" to the user (SendSecurityCode), or null. */
	public static synchronized String securityCode(String username) {
		return instance == null ? null : instance.securityCodes.get(username.toLowerCase(Locale.US));
	}

	/** Adds a product (an <item> in the productList shape) to the catalogue that product syncs serve; returns it for removeProduct. */
	public static synchronized Node addProduct(String itemXml) throws Exception {
		Element list = child(instance.data, "productList");
		Element item = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(itemXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		return list.appendChild(list.getOwnerDocument().importNode(item, true));
	}

	public static synchronized void removeProduct(Node item) {
		item.getParentNode().removeChild(item);
	}

	/** The signature image last uploaded for this reference (SignatureCapture.asp), or null. */
	public static synchronized String signature(String reference) {
		return instance == null ? null : instance.signatures.get(reference);
	}

	/** The mails sent through /scripts/email.aspx and SendSecurityCode, each as "to|subject|body". */
	public static synchronized List<String> sentMail() {
		return instance == null ? new ArrayList<String>() : new ArrayList<>(instance.sentMail);
	}

	public static void main(String[] args) {
		System.out.println("Server stand-in on " + start() + ":" + port() + " for " + Arrays.toString(Constants.hostNames));
	}

	private static int port() {
		return Integer.parseInt(System.getProperty("standin.port", "443"));
	}

	private StandInServer() throws Exception {
		load();
		String hostsFile = System.getProperty("jdk.net.hosts.file");
		if (hostsFile == null) {
			throw new IllegalStateException("-Djdk.net.hosts.file is not set, so the app's host names can't be mapped to loopback");
		}
		char[] password = System.getProperty("standin.keyStorePassword", "standin").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore", "target/stand-in/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		// The first TLS provider: the JDK's, or Conscrypt when Robolectric has put it first (the JDK's TLS then fails on
		// Conscrypt's EC parameters).
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = null;
		InetAddress bound = null;
		for (int n = 2; n < 255 && server == null; n++) {
			bound = InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte) n });
			try {
				server = HttpsServer.create(new InetSocketAddress(bound, port()), 50);
			} catch (BindException e) {
				server = null;
			}
		}
		if (server == null) {
			throw new BindException("no free loopback address for port " + port());
		}
		address = bound.getHostAddress();
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
		mapHostNames(Path.of(hostsFile));
	}

	/** (Re)reads server-data.xml and forgets what was sent since: users, shifts, customers, codes, mail. Ids keep counting up. */
	private void load() throws Exception {
		for (Map<?, ?> map : Arrays.asList(users, failedLogins, openShifts, passwords, profiles, securityCodes, signatures)) {
			map.clear();
		}
		customers.clear();
		transactionRefs.clear();
		sentMail.clear();
		auditLog.clear();
		unsynced.addAll(Arrays.asList("Register", "Category", "Product", "Customer", "Promotion"));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		data = dbf.newDocumentBuilder()
				.parse(new File(System.getProperty("standin.data", "stubs/com/belberen/stub/server/server-data.xml")))
				.getDocumentElement();
		terminal = child(data, "Terminal");
		cardLimit = new BigDecimal(text(data, "CardLimit"));
		maxLoginAttempts = Integer.parseInt(text(data, "MaxLoginAttempts"));
		for (Element user : children(child(data, "Users"), "User")) {
			String name = text(user, "Username").toLowerCase(Locale.US);
			users.put(name, user);
			passwords.put(name, text(user, "Password"));
			if (child(user, "SecurityProfile") != null) {
				profiles.put(name, xml(child(user, "SecurityProfile")));
			}
			if (text(user, "Locked").equals("1")) {
				failedLogins.put(name, maxLoginAttempts);
			}
		}
		for (Element customer : children(child(data, "CustomersList"), "Customer")) {
			customers.add(xml(customer));
			lastCustomerId = Math.max(lastCustomerId, Integer.parseInt(text(customer, "Id")));
		}
		giftBalances.clear();
		for (Element gift : children(child(data, "GiftCards"), "GiftCard")) {
			giftBalances.put(text(gift, "Number"), new BigDecimal(text(gift, "Balance")));
		}
		for (Element ebt : children(child(data, "EbtCards"), "EbtCard")) {
			giftBalances.put(text(ebt, "Number"), new BigDecimal(text(ebt, "Balance")));
		}
	}

	/** Points the app's host names at this server, keeping the other lines of the hosts file. */
	private void mapHostNames(Path hostsFile) throws IOException {
		StringBuilder content = new StringBuilder();
		if (Files.exists(hostsFile)) {
			for (String line : Files.readAllLines(hostsFile)) {
				if (!line.contains(Constants.hostNames[0])) {
					content.append(line).append('\n');
				}
			}
		}
		content.append(address).append(' ').append(String.join(" ", Constants.hostNames)).append('\n');
		Path temp = hostsFile.resolveSibling(hostsFile.getFileName() + "." + ProcessHandle.current().pid());
		Files.write(temp, content.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temp, hostsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> p = params(exchange);
			String path = exchange.getRequestURI().getPath();
			String lower = path.toLowerCase(Locale.US);
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? Constants.hostNames[0] : host.replaceAll(":\\d+$", "");
			String reply;
			synchronized (StandInServer.class) {
				if (lower.equals("/licenseregistration/default.aspx")) {
					reply = licenseRegistration(p);
				} else if (lower.startsWith("/cashregister/crws/cr.asmx/")) {
					reply = asmx(crws(path.substring(path.lastIndexOf('/') + 1), p).replace("{host}", host));
				} else if (lower.equals("/comsgate.asp")) {
					reply = "XML=" + transaction(p.getOrDefault("TransactionData", ""));
				} else if (lower.equals("/scripts/email.aspx")) {
					reply = email(p);
				} else if (lower.equals("/apis/transactionsemails.aspx")) {
					reply = transactionRefs.contains(p.getOrDefault("GatewayReferenceNumber", ""))
							&& isEmail(p.get("EmailAddress")) ? "1" : "0";
				} else if (lower.equals("/paymentsmanager/signature/signaturecapture.asp")) {
					reply = signature(p);
				} else if (lower.equals("/chargeanywheremanager/logauditmessage.asp")) {
					reply = audit(p);
				} else if (lower.startsWith("/remotefiles/") && lower.endsWith(".png")) {
					send(exchange, 200, "image/png", png(path));
					return;
				} else {
					send(exchange, 404, "text/plain", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---- /LicenseRegistration/Default.aspx: register (Action=1), unregister (0), feature update (2) ----

	private String licenseRegistration(Map<String, String> p) {
		String key = p.getOrDefault("LicenseKey", "");
		String phone = p.getOrDefault("PhoneNumber", "");
		String code;
		String text;
		if (!key.matches("[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}")) {
			code = "1";
			text = "Invalid license key format";
		} else if (!phone.matches("\\d{10}")) {
			code = "2";
			text = "Invalid phone number";
		} else if (!p.getOrDefault("Action", "").matches("[012]")) {
			code = "4";
			text = "Invalid request";
		} else {
			code = "3";
			text = "License key " + key.toUpperCase(Locale.US) + " is not valid";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><ResponseCode>" + code + "</ResponseCode><ResponseText>"
				+ escape(text) + "</ResponseText></Response>";
	}

	// ---- /cashregister/CRWS/CR.asmx/<method> ----

	private String crws(String method, Map<String, String> p) {
		boolean knownTerminal = text(terminal, "MerchantId").equals(p.get("MerchantId"))
				&& text(terminal, "TerminalId").equals(p.get("TerminalId"))
				&& text(terminal, "Identification").equals(p.get("Identification"));
		if (!knownTerminal) {
			return method.equals("Login2")
					? "<Response><Success>0</Success><Message>Terminal is not registered</Message><UserLocked>0</UserLocked></Response>"
					: "<CRWSResponse>ResponseCode=99&XML=Terminal is not registered</CRWSResponse>";
		}
		String user = p.getOrDefault("Username", "").toLowerCase(Locale.US);
		switch (method) {
		case "Login2":
			return login(user, p.getOrDefault("Password", ""));
		case "DrawerAmount2":
			return drawerAmount(user, p.getOrDefault("Amount", ""), p.getOrDefault("Flag", ""));
		case "GetDeviceSettings":
			unsynced.remove("Register");
			return xml(child(data, "DeviceSettings"));
		case "GetCategories":
			unsynced.remove("Category");
			return xml(child(data, "categoryList"));
		case "GetProducts":
			unsynced.remove("Product");
			return xml(child(data, "productList"));
		case "GetTop20Products":
			return products(Arrays.asList(text(data, "Top20").trim().split("\\s+")));
		case "GetProduct":
			return products(Arrays.asList(p.getOrDefault("InternalCodeParam", "")));
		case "GetCustomers":
			unsynced.remove("Customer");
			return "<CustomersList>" + String.join("", customers) + "</CustomersList>";
		case "ProcessCustomers":
			return processCustomer(p);
		case "GetPromotions":
			unsynced.remove("Promotion");
			return promotions();
		case "GetUserPermissions":
			return users.containsKey(user) ? xml(child(users.get(user), "UserPermissions"))
					: "<CRWSResponse>ResponseCode=99&XML=Unknown user</CRWSResponse>";
		case "GetManagersCodes":
			return managers();
		case "ValidateOverrideCode3":
			return "<CRWSResponse>" + validateOverride(user, p.getOrDefault("Code", ""), p.getOrDefault("Permission", "")) + "</CRWSResponse>";
		case "ProcessTransaction":
		case "ProcessCashAdvance":
			if (!p.getOrDefault("TransactionData", "").contains("<AB>")) {
				return "<CRWSResponse>ResponseCode=98&XML=Invalid transaction data</CRWSResponse>";
			}
			return "<CRWSResponse>" + transaction(p.getOrDefault("TransactionData", "")) + "</CRWSResponse>";
		case "SendSecurityCode":
			return "<CRWSResponse>" + sendSecurityCode(user) + "</CRWSResponse>";
		case "ValidateSecurityCode":
			return validateSecurityCode(user, p.getOrDefault("SecurityCode", ""));
		case "UpdateSecurityProfile":
			return "<CRWSResponse>" + updateSecurityProfile(user, p.getOrDefault("SecurityProfileXML", "")) + "</CRWSResponse>";
		default:
			return "<CRWSResponse>ResponseCode=96&XML=Unknown method " + method + "</CRWSResponse>";
		}
	}

	private String login(String user, String password) {
		int failures = failedLogins.getOrDefault(user, 0);
		if (!users.containsKey(user) || failures >= maxLoginAttempts || !passwords.get(user).equals(password)) {
			if (users.containsKey(user) && failures < maxLoginAttempts) {
				failedLogins.put(user, ++failures);
			}
			boolean locked = failures >= maxLoginAttempts;
			return "<Response><Success>0</Success><Message>"
					+ (locked ? "User is locked. Please contact your administrator" : "Invalid username or password")
					+ "</Message><UserLocked>" + (locked ? 1 : 0) + "</UserLocked></Response>";
		}
		failedLogins.remove(user);
		Integer shift = openShifts.get(user);
		StringBuilder reply = new StringBuilder("<Response><Success>1</Success><Message>Welcome ").append(user)
				.append("</Message><UserLocked>0</UserLocked>")
				.append("<ShiftId>").append(shift == null ? "" : shift).append("</ShiftId>")
				.append("<ShiftRequired>").append(shift == null ? 0 : 1).append("</ShiftRequired>");
		for (String flag : new String[] { "Register", "Category", "Product", "Customer", "Promotion" }) {
			reply.append('<').append(flag).append("Sync>").append(unsynced.contains(flag) ? 1 : 0).append("</").append(flag).append("Sync>");
		}
		reply.append("<SecurityManager>").append(profiles.containsKey(user) ? 0 : 1).append("</SecurityManager>");
		reply.append(xml(child(users.get(user), "UserPermissions")));
		return reply.append("</Response>").toString();
	}

	/** Flag 1 opens a shift (new id), 0 closes it, any other flag (cash drop/buy) needs an open shift. */
	private String drawerAmount(String user, String amount, String flag) {
		if (!users.containsKey(user)) {
			return "<CRWSResponse>ResponseCode=99&XML=Unknown user</CRWSResponse>";
		}
		if (!amount.matches("-?\\d+(\\.\\d+)?")) {
			return "<CRWSResponse>ResponseCode=98&XML=Invalid amount</CRWSResponse>";
		}
		Integer shift = openShifts.get(user);
		if (flag.equals("1")) {
			shift = ++lastShiftId;
			openShifts.put(user, shift);
		} else if (flag.equals("0")) {
			openShifts.remove(user);
			shift = shift == null ? lastShiftId : shift;
		} else if (shift == null) {
			return "<CRWSResponse>ResponseCode=99&XML=No open shift</CRWSResponse>";
		}
		return "<CRWSResponse>ResponseCode=0&ShiftId=" + shift + "</CRWSResponse>";
	}

	private String products(List<String> codes) {
		StringBuilder list = new StringBuilder("<productList>");
		for (String code : codes) {
			for (Element item : children(child(data, "productList"), "item")) {
				if (!code.isEmpty() && (code.equals(text(item, "code")) || code.equals(text(item, "internalCode")))) {
					list.append(xml(item));
				}
			}
		}
		return list.append("</productList>").toString();
	}

	/** Action 0 adds a customer, 1 changes the one with CustomerId; the reply form is the one NewCustomerFragment reads. */
	private String processCustomer(Map<String, String> p) {
		String first = p.getOrDefault("FirstName", "").trim();
		String last = p.getOrDefault("LastName", "").trim();
		String email = p.getOrDefault("Email", "").trim();
		String action = p.getOrDefault("Action", "");
		String error = null;
		if (first.isEmpty() && last.isEmpty()) {
			error = "A first or last name is required";
		} else if (!email.isEmpty() && !isEmail(email)) {
			error = "Invalid e-mail address";
		} else if (!p.getOrDefault("Phone", "").matches("[\\d\\-() +]*")) {
			error = "Invalid phone number";
		} else if (!action.equals("0") && !action.equals("1")) {
			error = "Unsupported action";
		}
		int index = -1;
		if (error == null && action.equals("1")) {
			for (int i = 0; i < customers.size(); i++) {
				if (tag(customers.get(i), "Id").equals(p.get("CustomerId"))) {
					index = i;
				}
			}
			if (index < 0) {
				error = "Customer not found";
			}
		}
		if (error != null) {
			return "<CRWSResponse>ResponseCode=0&Id=&CustomerNumber=&XML=" + error + "</CRWSResponse>";
		}
		String id = action.equals("1") ? p.get("CustomerId") : String.valueOf(++lastCustomerId);
		String number = action.equals("1") ? tag(customers.get(index), "CustomerNumber") : String.format("C%04d", lastCustomerId);
		String okToEmail = p.getOrDefault("OKToEmail", "").matches("(?i)true|1") ? "1" : "0";
		String discount = new BigDecimal(p.getOrDefault("Discount", "0").matches("-?\\d+") ? p.get("Discount") : "0")
				.movePointLeft(2).setScale(2).toPlainString();
		String customer = "<Customer><Id>" + id + "</Id><CustomerNumber>" + number + "</CustomerNumber><FirstName>" + escape(first)
				+ "</FirstName><LastName>" + escape(last) + "</LastName><Phone>" + escape(p.getOrDefault("Phone", ""))
				+ "</Phone><Email>" + escape(email) + "</Email><OKToEmail>" + okToEmail + "</OKToEmail><Discount>" + discount
				+ "</Discount></Customer>";
		if (index < 0) {
			customers.add(customer);
		} else {
			customers.set(index, customer);
		}
		unsynced.add("Customer");
		return "<CRWSResponse>ResponseCode=1&Id=" + id + "&CustomerNumber=" + number + "&XML=" + customer + "</CRWSResponse>";
	}

	/** Only the promotions running now. */
	private String promotions() {
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		Date now = new Date();
		StringBuilder list = new StringBuilder("<promotionList>");
		for (Element promotion : children(child(data, "promotionList"), "Promotion")) {
			try {
				if (!now.before(format.parse(text(promotion, "StartDate"))) && !now.after(format.parse(text(promotion, "EndDate")))) {
					list.append(xml(promotion));
				}
			} catch (java.text.ParseException e) {
				throw new IllegalStateException("bad promotion date in server-data.xml", e);
			}
		}
		return list.append("</promotionList>").toString();
	}

	private String managers() {
		StringBuilder list = new StringBuilder("<ManagersList>");
		for (Element manager : children(child(data, "ManagersList"), "Manager")) {
			list.append("<Manager><Username>").append(escape(text(manager, "Username"))).append("</Username><ManagerCode>")
					.append(escape(text(manager, "ManagerCode"))).append("</ManagerCode></Manager>");
		}
		return list.append("</ManagersList>").toString();
	}

	private String validateOverride(String manager, String code, String permission) {
		for (Element m : children(child(data, "ManagersList"), "Manager")) {
			if (text(m, "Username").equalsIgnoreCase(manager)) {
				if (!text(m, "ManagerCode").equals(code)) {
					return "ResponseCode=0&XML=Invalid override code";
				}
				String allowed = text(m, "Permissions");
				if (!allowed.equals("all") && !Arrays.asList(allowed.split(",")).contains(permission)) {
					return "ResponseCode=0&XML=Manager does not have permission";
				}
				return "ResponseCode=1";
			}
		}
		return "ResponseCode=0&XML=Unknown manager";
	}

	/**
	 * A tender (the transaction XML the app sends): a card number (keyed in <F>, or read from the track data in <AJ>/<D>)
	 * that fails its check digit is declined, and so is an amount (<Z>) over CardLimit on anything but cash or check
	 * (<BY> 5); anything else is approved with an authorisation code made from the card number, amount and invoice number.
	 * Gift tenders are checked against the GiftCards balances first (see below).
	 * The reply carries the invoice number, the transaction id (<A>), the gateway reference (<BI>), the approved amount
	 * (<BZ>) and the card type code of the card's number (<BX>, as in the app's card type table).
	 */
	private String transaction(String xml) {
		String type = tag(xml, "C");
		String card = tag(xml, "F").replace(" ", "");
		Matcher track = Pattern.compile("(\\d{12,19})[=^]").matcher(tag(xml, "AJ") + " " + tag(xml, "D"));
		if (card.isEmpty() && track.find()) {
			card = track.group(1);
		}
		String amountText = tag(xml, "Z").replaceAll("[^0-9.\\-]", "");
		BigDecimal amount = amountText.isEmpty() ? BigDecimal.ZERO : new BigDecimal(amountText);
		String invoice = String.valueOf(++lastInvoice);
		String code;
		String message;
		String approval = "";
		// A gift tender (<BY> 4, the card in <F>): the card must be one of GiftCards; a charge draws its balance down.
		// A charge over the balance left is approved for that balance (partial approval, code 010), the rest being due
		// by another tender. An approved reply carries the balance left as the extra field "Balance" (<DJ>).
		// An EBT tender (<BY> 7 or 8) is checked the same way against EbtCards; a swiped card's number is in the
		// track it carries (<AJ>, hex).
		boolean ebt = tag(xml, "BY").matches("[78]");
		boolean gift = tag(xml, "BY").equals("4") || ebt;
		if (ebt) {
			card = trackPan(tag(xml, "AJ"));
		}
		boolean inquiry = type.equals("BalanceInquiry");
		if (gift && !giftBalances.containsKey(card)) {
			code = "005";
			message = "DOESNOT_EXIST";
		} else if (card.matches("\\d{12,19}") && !luhn(card)) {
			code = "005";
			message = "DECLINED INVALID CARD";
		} else if (!gift && !tag(xml, "BY").equals("5") && amount.compareTo(cardLimit) > 0) {
			code = "051";
			message = "DECLINED OVER LIMIT";
		} else {
			code = "000";
			message = "APPROVED";
			if (gift && !inquiry && amount.compareTo(giftBalances.get(card)) > 0) {
				code = "010";
				message = "PARTIAL APPROVAL";
				amount = giftBalances.get(card);
			}
			approval = hash(card + "|" + amount.toPlainString() + "|" + invoice).substring(0, 6).toUpperCase(Locale.US);
			if (gift && !inquiry) {
				giftBalances.put(card, giftBalances.get(card).subtract(amount));
			}
		}
		boolean approved = code.equals("000") || code.equals("010");
		String extra = gift && approved
				? "<DJ>Balance=" + giftBalances.get(card).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "</DJ>" : "";
		// A chip card's request carries its EMV data (<DE>, hex TLV); the reply then carries the issuer's EMV response.
		String emv = tag(xml, "DE").isEmpty() ? "" : "<DE>" + emvResponse(tag(xml, "DE"), approved) + "</DE>";
		String reference = "R" + invoice;
		transactionRefs.add(reference);
		transactionRefs.add(invoice);
		return "<AC>" + code + "</AC><AD>" + message + "</AD><AF>" + approval + "</AF><InvoiceNumber>" + invoice
				+ "</InvoiceNumber><A>" + invoice + "</A><BI>" + reference + "</BI>" + (type.isEmpty() ? "" : "<C>" + escape(type) + "</C>")
				+ "<BX>" + cardType(card, gift) + "</BX>"
				+ "<BZ>" + (approved ? amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() : "0.00") + "</BZ>" + extra + emv;
	}

	/**
	 * The issuer's EMV response to a chip request: the issuer authentication data (91: a response cryptogram made from
	 * the card's cryptogram 9F26 and the response code, then the code) and the authorisation response code (8A, "00"
	 * approved, "05" declined).
	 */
	private static String emvResponse(String request, boolean approved) {
		byte[] arqc = com.belberen.utils.PosUtils.parseTlvDictionary(com.belberen.utils.PosUtils.hexToBytes(request)).get("9F26");
		String arc = approved ? "3030" : "3035";
		String arpc = hash((arqc == null ? "" : com.belberen.utils.PosUtils.bytesToHex(arqc)) + arc).substring(0, 16).toUpperCase(Locale.US);
		return "910A" + arpc + arc + "8A02" + arc;
	}

	/**
	 * The card type code (AppConfig.cardTypes) of a card number, from its leading digits (which a masked number, as a chip
	 * sale sends it, keeps): 01 Visa, 02 Mastercard, 03 Amex, 04 Discover, 08 house card.
	 */
	private static String cardType(String card, boolean house) {
		if (!house && !card.matches("\\d{4}.*")) {
			return "00";
		}
		int two = card.length() < 2 ? 0 : Integer.parseInt(card.substring(0, 2));
		int four = card.length() < 4 ? 0 : Integer.parseInt(card.substring(0, 4));
		return house ? "08" : card.startsWith("4") ? "01" : (two >= 51 && two <= 55) || (four >= 2221 && four <= 2720) ? "02"
				: two == 34 || two == 37 ? "03" : four == 6011 || two == 65 || two == 64 ? "04" : "00";
	}

	/** The card number of a track (hex): up to its separator. */
	private static String trackPan(String hex) {
		StringBuilder track = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			track.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return track.toString().replaceAll("^B", "").split("[=^]")[0];
	}

	private String sendSecurityCode(String user) {
		if (!users.containsKey(user) || !isEmail(text(users.get(user), "Email"))) {
			return "ResponseCode=0&XML=No e-mail address for this user";
		}
		String code = String.valueOf(100000 + Math.floorMod(hash(user + "|" + (++codesSent) + "|" + System.nanoTime()).hashCode(), 900000));
		securityCodes.put(user, code);
		sentMail.add(text(users.get(user), "Email") + "|Security code|" + code);
		return "ResponseCode=1";
	}

	/** A matching code gets the user's security profile and the question list (the app reads it from the <string> element). */
	private String validateSecurityCode(String user, String code) {
		if (code.isEmpty() || !code.equals(securityCodes.get(user))) {
			return "<CRWSResponse>ResponseCode=0&XML=Invalid security code</CRWSResponse>";
		}
		String profile = profiles.getOrDefault(user, "<SecurityProfile></SecurityProfile>");
		return profile.replace("</SecurityProfile>", "<Password></Password>" + xml(child(data, "Questions")) + "</SecurityProfile>");
	}

	/** Stores the profile; a new password (empty keeps the old one) needs 8 characters with a letter and a digit. */
	private String updateSecurityProfile(String user, String profileXml) {
		if (!users.containsKey(user)) {
			return "ResponseCode=0&XML=Unknown user&";
		}
		String password = tag(profileXml, "Password");
		if (!password.isEmpty() && !(password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*"))) {
			return "ResponseCode=0&XML=Password must have 8 characters with letters and digits&";
		}
		if (tag(profileXml, "Question1").isEmpty() || tag(profileXml, "Answer1").isEmpty()
				|| tag(profileXml, "Question2").isEmpty() || tag(profileXml, "Answer2").isEmpty()) {
			return "ResponseCode=0&XML=Two security questions with answers are required&";
		}
		StringBuilder profile = new StringBuilder("<SecurityProfile>");
		for (String name : new String[] { "FirstName", "LastName", "PhoneNumber", "EmailAddress", "Question1", "Answer1", "Question2", "Answer2" }) {
			profile.append('<').append(name).append('>').append(escape(tag(profileXml, name))).append("</").append(name).append('>');
		}
		profiles.put(user, profile.append("</SecurityProfile>").toString());
		if (!password.isEmpty()) {
			passwords.put(user, password);
			failedLogins.remove(user);
		}
		securityCodes.remove(user);
		return "ResponseCode=1";
	}

	// ---- the other pages ----

	private String email(Map<String, String> p) {
		if (!isEmail(p.get("to")) || p.getOrDefault("body", "").isEmpty()) {
			return "0";
		}
		sentMail.add(p.get("to") + "|" + p.getOrDefault("subject", "") + "|" + p.get("body"));
		return "1";
	}

	private String signature(Map<String, String> p) {
		String reference = p.getOrDefault("ReferenceNumber", "");
		String image = p.getOrDefault("Image", "");
		if (reference.isEmpty() || image.isEmpty()) {
			return "ERROR";
		}
		signatures.put(reference, image);
		return "OK";
	}

	private String audit(Map<String, String> p) {
		String message = p.getOrDefault("AuditMessage", "");
		if (message.isEmpty()) {
			return "0";
		}
		auditLog.add(p.getOrDefault("LogDateAndTime", "") + " " + p.getOrDefault("UserName", "") + " " + message);
		return "1";
	}

	// ---- helpers ----

	/** The reply of an ASP.NET web service method: the payload escaped inside a <string> element. */
	private static String asmx(String payload) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + escape(payload) + "</string>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static boolean isEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static boolean luhn(String digits) {
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	private static String hash(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text of the first <name> element in an XML string, "" when absent. */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	/** Query string and form body together; a value that isn't URL-encoded is taken as it is. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new LinkedHashMap<>();
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			p.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** An element as compact XML (whitespace between elements dropped). */
	private static String xml(Element e) {
		StringBuilder out = new StringBuilder("<").append(e.getNodeName()).append('>');
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element) {
				out.append(xml((Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) {
				out.append(escape(n.getNodeValue()));
			}
		}
		return out.append("</").append(e.getNodeName()).append('>').toString();
	}

	/** A 32x32 PNG of one colour made from the path, for the logo and icon downloads. */
	private static byte[] png(String path) throws IOException {
		int rgb = hash(path).hashCode();
		byte[] raw = new byte[32 * (1 + 32 * 3)];
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				int at = y * (1 + 32 * 3) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		byte[] idat = Arrays.copyOf(buffer, deflater.deflate(buffer));
		deflater.end();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(32);
		h.writeInt(32);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(body.length);
		out.write(typeBytes);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(body);
		out.writeInt((int) crc.getValue());
	}
}
