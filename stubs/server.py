#!/usr/bin/env python3
"""Stand-ins for the servers the app talks to over HTTPS, which can't be had here.

One process on 127.0.0.1:443 answers for every host name in stubs/hosts, routing by the Host
header: the API server (catalogue, agreement page, icons, company registration, resumable upload
of video messages); the registration server (PIN by "SMS", accounts made on the XMPP server); the
call centre (cl: commands and the SDP/ICE proxy, cs: the centre's events by long poll), whose
operators are this stand-in, steered by its control commands; the purchase server, which verifies
a store purchase only for a device that a test's own call said has paid; the storage, which keeps
the uploaded files and serves them back; the chat-sync server, which matches the
address book's phone hashes with registered users and makes them roster contacts on prosody. Its certificate is signed by the stand-in CA
that the app bundles. Each request is logged on stdout.
A test steers a host with POST /_stand-in/<command> on that host: next-status?code=N answers
the next request with N; log lists the requests that host answered; pins lists the PINs sent;
records lists what the API server received (company registrations, uploads); calls lists the
call centre's sessions; operators?online=0|1&answer=0|1 sets the centre; push (a JSON body)
sends an operator's event to the open calls; drop-next keeps the next upload chunk but loses its
answer, as a broken connection would; paid?device_id=D&password=P&till=T (on the purchase server)
makes it accept that device's purchases, signed with its password, until T; files lists what the
storage keeps.
"""
import hashlib
import hmac
import email
import email.policy
import http.server
import json
import os
import random
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))


class State:
    next_status = {}          # host -> status code the next request is answered with
    log = {}                  # host -> ["METHOD path status", ...] of the requests answered
    pins = {}                 # device id -> {"phone", "pin"}: what the SMS gateway sent
    users = {}                # phone hash (h1) -> jid of the registered user
    accounts = {}             # device id -> {"jid", "password"} of the user registered on it
    records = []              # what the API server received: registrations and uploads
    uploads = {}              # upload id -> {"form", "length", "data"}
    calls = {}                # call centre session id -> its record and event queue
    centre = {"online": 1, "answer": 1}
    drop = False              # the next upload chunk is kept but its answer is lost
    paid = {}                 # device id -> {"password", "till"}: set by a test's own call only
    files = {}                # storage path -> (content type, bytes)
    lock = threading.Condition()


XMPP_DOMAIN = "talk.c2c.iqubecloud.com"


def sha1(text):
    return hashlib.sha1(text.encode()).hexdigest()


def hmac_sha1(key, text):
    return hmac.new(key.encode(), text.encode(), hashlib.sha1).hexdigest()


def form(handler):
    return {k: v[0] for k, v in urllib.parse.parse_qs(handler.body().decode(), keep_blank_values=True).items()}


def xmpp_account(local, password):
    subprocess.run(["prosodyctl", "--config", os.environ["PROSODY_CONFIG"], "register", local, XMPP_DOMAIN, password],
                   check=True, capture_output=True)


def registration(handler, path, query):
    if path == "/mobile/pin/request":
        f = form(handler)
        if not f.get("phone") or not f.get("client_device_id"):
            return handler.reply(400, b"phone and client_device_id are required")
        pin = "%04d" % random.randint(0, 9999)
        State.pins[f["client_device_id"]] = {"phone": f["phone"], "pin": pin}
        print("SMS to %s: your TalroNo code is %s" % (f["phone"], pin), flush=True)
        return handler.reply(202, json.dumps({"device_id": f["client_device_id"]}).encode(), "application/json")
    if path == "/mobile/pin/apply":
        f = form(handler)
        issued = State.pins.get(f.get("device_id"))
        if issued is None or issued["pin"] != f.get("pin"):
            return handler.reply(403, json.dumps({"error": "wrong pin"}).encode(), "application/json")
        h1 = sha1("".join(c for c in issued["phone"] if c.isdigit())[-10:])
        salt = "%032x" % random.getrandbits(128)
        jid = "tln%s@%s" % (h1, XMPP_DOMAIN)
        password = hmac_sha1(salt, issued["pin"])
        xmpp_account(jid.split("@")[0], password)
        State.users[h1] = jid
        State.accounts[f["device_id"]] = {"jid": jid, "password": password}
        return handler.reply(200, json.dumps({"salt": salt, "jid": jid}).encode(), "application/json")
    if path == "/v1/notifications/gcm":
        device_id, token, sig = ((query.get(k) or [""])[0] for k in ("device_id", "token", "sig"))
        device = State.accounts.get(device_id)
        if device is None or sig != hmac_sha1(device["password"], "device_id:%s:token:%s" % (device_id, token)):
            return handler.reply(403, json.dumps({"error": "bad sig"}).encode(), "application/json")
        return handler.reply(200, b"{}", "application/json")
    handler.reply(404, b"not found")


def mutual_contacts(a, b):
    """Makes two users each other's roster contacts on the XMPP server, pushes the roster change
    to their sessions and hands each one's presence to the other, as the chat-sync server does."""
    lua = ('> local rm, st, H = require"core.rostermanager", require"util.stanza", "%s"; local u = {"%s", "%s"}; '
           'for i = 1, 2 do local r = rm.load_roster(u[i], H); r[u[3-i].."@"..H] = {subscription = "both", groups = {}}; '
           'rm.save_roster(u[i], H, r); rm.roster_push(u[i], H, u[3-i].."@"..H) end; '
           'for i = 1, 2 do for _, s in pairs((prosody.bare_sessions[u[i].."@"..H] or {sessions = {}}).sessions) do '
           'if s.presence then local p = st.clone(s.presence); p.attr.from, p.attr.to = s.full_jid, u[3-i].."@"..H; '
           'prosody.core_route_stanza(s, p) end end end') % (XMPP_DOMAIN, a.split("@")[0], b.split("@")[0])
    subprocess.run(["prosodyctl", "--config", os.environ["PROSODY_CONFIG"], "shell", lua], check=True, capture_output=True)


def chat_sync(handler, path, query):
    body = handler.body()
    device = State.accounts.get((query.get("device_id") or [""])[0])
    if device is None:
        return handler.reply(403, json.dumps({"error": "unknown device"}).encode(), "application/json")
    signed = "device_id:%s:%shash:%s" % (query["device_id"][0], "full:1:" if "full" in query else "",
                                         hashlib.sha1(body).hexdigest())
    if (query.get("sig") or [""])[0] != hmac_sha1(device["password"], signed):
        return handler.reply(403, json.dumps({"error": "bad sig"}).encode(), "application/json")
    if path == "/v1/invite":
        return handler.reply(200, json.dumps({"result": "ok"}).encode(), "application/json")
    if path != "/v1/buddies":
        return handler.reply(404, b"not found")
    data = []
    for item in json.loads(body):
        jid = State.users.get(item.get("h1"))
        if jid is not None and jid != device["jid"]:
            mutual_contacts(device["jid"], jid)
            data.append({"jid": jid, "h1": item["h1"]})
    handler.reply(200, json.dumps({"data": data}).encode(), "application/json")


def catalogue(handler, query):
    with open(os.path.join(HERE, "catalogue.json"), "rb") as f:
        body = f.read()
    etag = '"%s"' % hashlib.sha1(body).hexdigest()
    if handler.headers.get("If-None-Match") == etag:
        return handler.reply(304, b"", headers={"Etag": etag})
    handler.reply(200, body, "application/json", {"Etag": etag})


def upload(handler, path, query):
    kind = path.split("/")[1]
    if "upload_id" not in query:
        form_ = json.loads(handler.body() or b"{}")
        uid = "%016x" % random.getrandbits(64)
        State.uploads[uid] = {"kind": kind, "form": form_, "data": bytearray(),
                              "length": int(handler.headers.get("X-Upload-Content-Length") or 0),
                              "type": handler.headers.get("X-Upload-Content-Type"), "starts": []}
        return handler.reply(200, b"", headers={"Location": "/%s/upload/v1?uploadType=resumable&upload_id=%s" % (kind, uid)})
    up = State.uploads.get(query["upload_id"][0])
    if up is None:
        handler.body()
        return handler.reply(404, b"no such upload")
    chunk = handler.body()
    first, rest = handler.headers["Content-Range"].split(" ")[1].split("-")
    up["starts"].append(int(first))
    if int(first) != len(up["data"]):
        return handler.reply(308, b"", headers={"Range": "bytes=0-%d" % (len(up["data"]) - 1)})
    up["data"] += chunk
    if State.drop:
        State.drop = False
        handler.close_connection = True
        return
    if len(up["data"]) >= up["length"]:
        State.records.append({"upload": up["kind"], "id": query["upload_id"][0], "form": up["form"], "length": len(up["data"]),
                              "sha1": hashlib.sha1(up["data"]).hexdigest(), "type": up["type"], "starts": up["starts"]})
        return handler.reply(201, b"")
    handler.reply(308, b"", headers={"Range": "bytes=0-%d" % (len(up["data"]) - 1)})


def api(handler, path, query):
    if path == "/register_request.php":
        State.records.append({"company_registration": form(handler)})
        return handler.reply(200, json.dumps({"result": "ok"}).encode(), "application/json")
    if path.startswith("/vms/upload/") or path.startswith("/vtw/upload/"):
        return upload(handler, path, query)
    if handler.command == "GET" and path.startswith("/icons/"):
        with open(os.path.join(HERE, "icon.png"), "rb") as f:
            return handler.reply(200, f.read(), "image/png")
    if handler.command == "GET" and query.get("action") == ["get_categories_data"]:
        return catalogue(handler, query)
    if handler.command == "GET" and path.startswith("/mobile/html/agreement/"):
        return handler.reply(200, b"<html><body><h1>User agreement</h1>"
                             b"<p>The user agrees to the rules of the TalroNo service.</p></body></html>",
                             "text/html; charset=utf-8")
    handler.reply(404, b"not found")


def event(session, **e):
    with State.lock:
        session["events"].append(e)
        State.lock.notify_all()


def call_centre(handler, path, query):
    if path == "/ajax.php":
        f = form(handler)
        action = f.pop("action", "")
        if action == "open":
            sid = "%016x" % random.getrandbits(64)
            session = {"id": sid, "link": f.get("link"), "chat_type": f.get("chat_type"), "events": [],
                       "commands": [], "offer": None, "candidates": 0, "closed": False, "operator": None}
            State.calls[sid] = session
            handler.reply(200, json.dumps({"session": sid, "allow_rate": 1, "allow_video_message": 1,
                                           "video_message_max_duration": 30000}).encode(), "application/json")
            if not State.centre["online"]:
                return event(session, event="error", error="NO_ONLINE_OPERATORS", allow_rate=1, allow_video_message=1)
            # its place among the calls to this company that no operator has taken and that are not closed
            waiting = [s for s in State.calls.values() if s["link"] == session["link"] and not s["closed"] and not s["operator"]]
            event(session, event="queue", queue=len(waiting))
            if not State.centre["answer"]:
                return event(session, event="error", error="NO_ANSWER", allow_rate=1, allow_video_message=1)
            session["operator"] = "7"
            event(session, event="joined", operator_id="7", operator_name="Anna")
            event(session, event="support_dtmf", support=True)
            return event(session, event="chat_start", chat_type=f.get("chat_type"))
        session = State.calls.get(f.pop("session", None))
        if session is None:
            return handler.reply(404, b"no such session")
        session["commands"].append(dict(f, action=action))
        handler.reply(200, b"{}", "application/json")
        if action == "bye":
            session["closed"] = True
            event(session, event="closed")
        return
    if path == "/webrtcproxy":
        message = json.loads(handler.body())
        session = State.calls.get(message.get("session"))
        if session is None:
            return handler.reply(404, b"no such session")
        handler.reply(200, b"{}", "application/json")
        if message["type"] == "offer":
            session["offer"] = message["sdp"]
            answer = [l for l in message["sdp"].split("\r\n") if l and not l.startswith("a=ssrc")]
            answer[1] = "o=- %d 2 IN IP4 127.0.0.1" % int(time.time())
            event(session, event="sdp", type="answer", sdp="\r\n".join(answer) + "\r\n")
            for i, line in enumerate(l for l in answer if l.startswith("m=")):
                event(session, event="candidate", id=line[2:].split(" ")[0], label=i,
                      candidate="candidate:1 1 udp 2122260223 127.0.0.1 %d typ host" % (40000 + i))
        elif message["type"] == "candidate":
            session["candidates"] += 1
        return
    if path == "/events":
        session = State.calls.get(query.get("session", [""])[0])
        if session is None:
            return handler.reply(404, b"no such session")
        with State.lock:
            State.lock.wait_for(lambda: session["events"], timeout=10)
            events, session["events"] = session["events"], []
        return handler.reply(200, json.dumps(events).encode(), "application/json")
    handler.reply(404, b"not found")


def purchase(handler, path, query):
    if path != "/v1/subscription/googleplay":
        return handler.reply(404, b"not found")
    f = form(handler)
    device = State.paid.get(f.get("device_id"))
    if device is None:
        return handler.reply(402, json.dumps({"error": "no payment"}).encode(), "application/json")
    body = "device_id:%s:signature:%s:signed_data:%s" % (f["device_id"], f.get("signature"), f.get("signed_data"))
    if f.get("sig") != hmac_sha1(device["password"], body):
        return handler.reply(403, json.dumps({"error": "bad sig"}).encode(), "application/json")
    handler.reply(200, json.dumps({"subscription_till_ts": str(device["till"])}).encode(), "application/json")


def storage(handler, path, query):
    if handler.command == "GET" and path in State.files:
        ctype, data = State.files[path]
        return handler.reply(200, data, ctype)
    if handler.command != "POST":
        return handler.reply(404, b"not found")
    message = email.message_from_bytes(b"Content-Type: " + handler.headers["Content-Type"].encode() + b"\r\n\r\n"
                                       + handler.body(), policy=email.policy.HTTP)
    for part in message.iter_parts():
        if part.get_param("name", header="content-disposition") == "file":
            name = "/files/%016x-%s" % (random.getrandbits(64), part.get_filename() or "file")
            State.files[name] = (part.get_content_type(), part.get_payload(decode=True))
            return handler.reply(200, json.dumps({"uri": name}).encode(), "application/json")
    handler.reply(400, b"no file part")


HOSTS = {
    "api.vc.service.example": api,
    "api.c2c.iqubecloud.com": registration,
    "cl.vc.service.example": call_centre,
    "cs.vc.service.example": call_centre,
    "api.service.example": purchase,
    "storage.example": storage,
    "service.chatsync.example": chat_sync,
}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body=b"", ctype="text/plain", headers=None):
        if not self.path.startswith("/_stand-in/"):
            State.log.setdefault(self.host, []).append("%s %s %d" % (self.command, self.path, status))
        self.send_response(status)
        if status != 304:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if status != 304:
            self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def handle_one(self):
        host = self.host = (self.headers.get("Host") or "").split(":")[0]
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path.startswith("/_stand-in/"):
            body = self.body()
            if url.path == "/_stand-in/next-status":
                State.next_status[host] = int(query["code"][0])
            if url.path == "/_stand-in/records":
                return self.reply(200, json.dumps(State.records).encode(), "application/json")
            if url.path == "/_stand-in/calls":
                calls = [{k: v for k, v in c.items() if k != "events"} for c in State.calls.values()]
                return self.reply(200, json.dumps(calls).encode(), "application/json")
            if url.path == "/_stand-in/drop-next":
                State.drop = True
            if url.path == "/_stand-in/paid":
                State.paid[query["device_id"][0]] = {"password": query["password"][0], "till": int(query["till"][0])}
            if url.path == "/_stand-in/operators":
                State.centre.update({k: int(v[0]) for k, v in query.items()})
            if url.path == "/_stand-in/push":
                for session in State.calls.values():
                    if not session["closed"]:
                        event(session, **json.loads(body))
                return self.reply(200, b"ok")
            if url.path == "/_stand-in/files":
                return self.reply(200, json.dumps(sorted(State.files)).encode(), "application/json")
            if url.path == "/_stand-in/pins":
                return self.reply(200, json.dumps(State.pins).encode(), "application/json")
            if url.path == "/_stand-in/log":
                return self.reply(200, json.dumps(State.log.get(host, [])).encode(), "application/json")
            return self.reply(200, b"ok")
        if host in State.next_status:
            self.body()
            return self.reply(State.next_status.pop(host), b"stand-in error")
        route = HOSTS.get(host)
        if route is None:
            return self.reply(404, b"unknown host")
        route(self, url.path, query)

    do_GET = do_POST = do_PUT = handle_one

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.headers.get("Host") if hasattr(self, "headers") else "-", fmt % args))
        sys.stdout.flush()


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls/server.crt"), os.path.join(HERE, "tls/server.key"))
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-ins listening", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
