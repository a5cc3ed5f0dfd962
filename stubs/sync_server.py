#!/usr/bin/env python3
"""Stand-in for the race sync server: a small working replacement, for runs and tests here.

The real server can't be had on this machine. This one answers the four calls of the app's
client (MuleSyncClient) and nothing else, keeps its data in memory (gone when it stops) and
listens on the loopback only, on the port given at its start:

  POST /api/auth/login            {"username", "password"}
      200 {"token", "username", "isAdmin": false} when they are the ones given at the start,
      else 401 {"error"}. Each login hands out a new bearer token.
  GET  /api/ping                  200 {"ok": true}
  GET  /api/mobile/{raceLabel}/status                           (Authorization: Bearer token)
      200 {deviceId: highest lineNumber held from that device under that race label}. A mule
      reads it as "the server has this device's lines up to here": it tells which of a device's
      records are confirmed and where the next push starts. Devices it holds nothing from are
      absent, so an unknown label answers {}.
  POST /api/mobile/{raceLabel}    {"devices": {deviceId: [record, ...]}}    (Bearer token)
      Stores the records per race label and device; 200 {"added": n}, n counting only the
      records whose recordUuid it did not hold yet under that label.
  A missing or wrong token answers 401, a body it can't read 400, any other path 404.
Answers are HTTP/1.0 without Content-Length: closing the connection ends each body. The JDK's
HttpURLConnection (the Android client's engine on a JVM host) drops the body of a 401 to a POST
and would then see a body shorter than its Content-Length instead of the 401.

Start (README): python3 stubs/sync_server.py --port 3000 --username mobiletest --password secret
Each option may instead come from SYNC_SERVER_PORT, SYNC_SERVER_USERNAME, SYNC_SERVER_PASSWORD.
Once it answers, it prints "listening on http://127.0.0.1:PORT" on one line.
"""
import argparse
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote


class Store:
    """Tokens handed out, and the records per race label: label -> device -> recordUuid -> record."""

    def __init__(self, username, password):
        self.username, self.password = username, password
        self.tokens = set()
        self.records = {}
        self.lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    store = None

    def log_message(self, format, *args):
        pass

    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"null")

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        return auth.startswith("Bearer ") and auth[len("Bearer "):] in self.store.tokens

    def race_label(self, suffix):
        """The race label of /api/mobile/{label}{suffix}, percent-decoded; None for another path."""
        parts = self.path.split("?")[0].split("/")
        if len(parts) == 4 + len(suffix) and parts[:3] == ["", "api", "mobile"] and parts[4:] == suffix:
            return unquote(parts[3]) or None
        return None

    def do_GET(self):
        if self.path == "/api/ping":
            return self.answer(200, {"ok": True})
        label = self.race_label(["status"])
        if label is None:
            return self.answer(404, {"error": "Not found"})
        if not self.authorized():
            return self.answer(401, {"error": "Missing or invalid token"})
        with self.store.lock:
            devices = self.store.records.get(label, {})
            status = {d: max(r["lineNumber"] for r in held.values()) for d, held in devices.items() if held}
        self.answer(200, status)

    def do_POST(self):
        if self.path == "/api/auth/login":
            return self.login()
        label = self.race_label([])
        if label is None:
            return self.answer(404, {"error": "Not found"})
        if not self.authorized():
            return self.answer(401, {"error": "Missing or invalid token"})
        try:
            devices = self.read_json()["devices"]
            batches = [(str(d), [(str(r["recordUuid"]), dict(r, lineNumber=int(r["lineNumber"]))) for r in recs])
                       for d, recs in devices.items()]
        except (ValueError, KeyError, TypeError, AttributeError):
            return self.answer(400, {"error": "Expected {\"devices\": {deviceId: [record, ...]}}"})
        added = 0
        with self.store.lock:
            race = self.store.records.setdefault(label, {})
            held = {uuid for recs in race.values() for uuid in recs}
            for device, records in batches:
                for uuid, record in records:
                    if uuid not in held:
                        held.add(uuid)
                        race.setdefault(device, {})[uuid] = record
                        added += 1
        self.answer(200, {"added": added})

    def login(self):
        try:
            body = self.read_json()
            username, password = body["username"], body["password"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "Expected {\"username\", \"password\"}"})
        if (username, password) != (self.store.username, self.store.password):
            return self.answer(401, {"error": "Invalid username or password"})
        token = secrets.token_hex(16)
        with self.store.lock:
            self.store.tokens.add(token)
        self.answer(200, {"token": token, "username": username, "isAdmin": False})


def main():
    env = os.environ.get
    parser = argparse.ArgumentParser(description="Stand-in for the race sync server (loopback only).")
    parser.add_argument("--port", type=int, default=env("SYNC_SERVER_PORT"), required=not env("SYNC_SERVER_PORT"))
    parser.add_argument("--username", default=env("SYNC_SERVER_USERNAME"), required=not env("SYNC_SERVER_USERNAME"))
    parser.add_argument("--password", default=env("SYNC_SERVER_PASSWORD"), required=not env("SYNC_SERVER_PASSWORD"))
    args = parser.parse_args()
    Handler.store = Store(args.username, args.password)
    server = ThreadingHTTPServer(("127.0.0.1", int(args.port)), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
