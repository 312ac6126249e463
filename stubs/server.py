#!/usr/bin/env python3
"""Stand-ins for the servers the app talks to over HTTPS, which can't be had here.

One process on 127.0.0.1:443 answers for every host name in stubs/hosts, routing by the Host
header: the API server (catalogue, agreement page); the registration server (PIN by "SMS",
accounts made on the XMPP server). Its certificate is signed by the stand-in CA
that the app bundles. Each request is logged on stdout.
A test steers a host with POST /_stand-in/<command> on that host: next-status?code=N answers
the next request with N; log lists the requests that host answered; pins lists the PINs sent.
"""
import hashlib
import hmac
import http.server
import json
import os
import random
import ssl
import subprocess
import sys
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))


class State:
    next_status = {}          # host -> status code the next request is answered with
    log = {}                  # host -> ["METHOD path status", ...] of the requests answered
    pins = {}                 # device id -> {"phone", "pin"}: what the SMS gateway sent
    users = {}                # phone hash (h1) -> jid of the registered user


XMPP_DOMAIN = "talk.c2c.iqubecloud.com"


def sha1(text):
    return hashlib.sha1(text.encode()).hexdigest()


def form(handler):
    return {k: v[0] for k, v in urllib.parse.parse_qs(handler.body().decode()).items()}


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
        xmpp_account(jid.split("@")[0], hmac.new(salt.encode(), issued["pin"].encode(), hashlib.sha1).hexdigest())
        State.users[h1] = jid
        return handler.reply(200, json.dumps({"salt": salt, "jid": jid}).encode(), "application/json")
    handler.reply(404, b"not found")


def catalogue(handler, query):
    with open(os.path.join(HERE, "catalogue.json"), "rb") as f:
        body = f.read()
    etag = '"%s"' % hashlib.sha1(body).hexdigest()
    if handler.headers.get("If-None-Match") == etag:
        return handler.reply(304, b"", headers={"Etag": etag})
    handler.reply(200, body, "application/json", {"Etag": etag})


def api(handler, path, query):
    if handler.command == "GET" and query.get("action") == ["get_categories_data"]:
        return catalogue(handler, query)
    if handler.command == "GET" and path.startswith("/mobile/html/agreement/"):
        return handler.reply(200, b"<html><body><h1>User agreement</h1>"
                             b"<p>The user agrees to the rules of the TalroNo service.</p></body></html>",
                             "text/html; charset=utf-8")
    handler.reply(404, b"not found")


HOSTS = {
    "api.vc.service.example": api,
    "api.c2c.iqubecloud.com": registration,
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
            self.body()
            if url.path == "/_stand-in/next-status":
                State.next_status[host] = int(query["code"][0])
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
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STAND_IN_PORT", "443"))), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-ins listening", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
