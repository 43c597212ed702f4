#!/usr/bin/env python3
"""Local stand-in server for the whiteboard app's network services (test and demo use only).

It is NOT the real service. It plays, on 127.0.0.1, the parts of the servers the app talks to:

* Resource library (R.string.resource_url = http://127.0.0.1:<port>): every file under
  stubs/data/ by its path (the image-library index JSON files under /resource/, the resource
  browser's three configuration files, catalogs, manifests and one small PDF). Every image that a
  JSON file of the data set names (a string ending in .png/.jpg) and that has no file is answered
  with a plain placeholder PNG. No ETag/Last-Modified headers are sent.
* Collaboration relay (R.string.collab_realtime_url = ws://127.0.0.1:<port>): a WebSocket at
  /rooms/<roomId>. Each client's text frames (JSON) go to the room's other clients; after every
  join and leave each client gets {"type":"presence","onlineUsers":N}.
* Image object store (R.string.collab_syncing_url = http://127.0.0.1:<port>/store):
  PUT and GET /store/<key> under the X-Custom-Auth-Key header (default YOUR_OBJECT_STORE_AUTH_KEY,
  --auth-key to change); a wrong or missing key gets 401.
* Unlock/checkout API (the Stripe platform's API base = http://127.0.0.1:<port>):
  GET /api/health (pricing), POST /api/stripe/create-checkout-session (a checkout that stays
  pending), GET /api/stripe/claim-unlock (pending/not_found; "paid" only after a test's own
  POST /__test/stripe/mark-paid?purchase_id=...), and GET /api/verify-code
  (R.string.releasecode_url), which always refuses.
* Test-only: GET /__test/requests lists the paths served so far; POST /__test/reset clears that
  list, the object store and the checkouts.

Python 3 standard library only. Usage: python3 stubs/server.py [port] [--data DIR] [--auth-key KEY]
"""

import base64
import hashlib
import json
import os
import struct
import sys
import threading
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
AUTH_KEY = "YOUR_OBJECT_STORE_AUTH_KEY"

lock = threading.Lock()
request_log = []          # paths of GET requests for data files and images
object_store = {}         # key -> bytes
checkouts = {}            # purchaseId -> {"sessionId", "status", "releaseCode"}
rooms = {}                # roomId -> set of WebSocketClient
placeholder_names = set()  # image paths named by the data set's JSON files


def collect_image_names(value, names):
    if isinstance(value, dict):
        for item in value.values():
            collect_image_names(item, names)
    elif isinstance(value, list):
        for item in value:
            collect_image_names(item, names)
    elif isinstance(value, str) and value.lower().endswith((".png", ".jpg", ".jpeg")):
        names.add(value.lstrip("/"))


def scan_data_set():
    names = set()
    for root, _, files in os.walk(DATA_DIR):
        for name in files:
            if name.endswith(".json"):
                with open(os.path.join(root, name), encoding="utf-8") as f:
                    text = f.read()
                try:
                    collect_image_names(json.loads(text), names)
                except ValueError:
                    # The image indexes may carry trailing commas; names are still taken.
                    for token in text.split('"'):
                        collect_image_names(token, names)
    # A relative path in a catalog/manifest resolves against the library base, i.e. the root.
    placeholder_names.update(names)


def placeholder_png(name, size=64):
    digest = hashlib.sha1(name.encode("utf-8")).digest()
    r, g, b = 96 + digest[0] % 160, 96 + digest[1] % 160, 96 + digest[2] % 160
    row = b"\x00" + bytes((r, g, b)) * size
    raw = row * size

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


class WebSocketClient:
    def __init__(self, handler, room_id):
        self.handler = handler
        self.room_id = room_id
        self.send_lock = threading.Lock()

    def send_frame(self, opcode, payload):
        header = bytes([0x80 | opcode])
        length = len(payload)
        if length < 126:
            header += bytes([length])
        elif length < 65536:
            header += bytes([126]) + struct.pack(">H", length)
        else:
            header += bytes([127]) + struct.pack(">Q", length)
        with self.send_lock:
            try:
                self.handler.wfile.write(header + payload)
                self.handler.wfile.flush()
            except OSError:
                pass

    def send_text(self, text):
        self.send_frame(0x1, text.encode("utf-8"))

    def read_frame(self):
        rfile = self.handler.rfile
        head = rfile.read(2)
        if len(head) < 2:
            return None, None
        fin, opcode = head[0] & 0x80, head[0] & 0x0F
        masked, length = head[1] & 0x80, head[1] & 0x7F
        if length == 126:
            length = struct.unpack(">H", rfile.read(2))[0]
        elif length == 127:
            length = struct.unpack(">Q", rfile.read(8))[0]
        mask = rfile.read(4) if masked else b"\x00\x00\x00\x00"
        data = bytearray(rfile.read(length))
        for i in range(len(data)):
            data[i] ^= mask[i % 4]
        return (fin, opcode), bytes(data)


def broadcast_presence(room_id):
    with lock:
        members = list(rooms.get(room_id, ()))
    message = json.dumps({"type": "presence", "onlineUsers": len(members)})
    for member in members:
        member.send_text(message)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "WhiteboardStub/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + (fmt % args) + "\n")

    # ---- helpers -------------------------------------------------------------------------
    def send_body(self, code, body, content_type="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode("utf-8")
        elif isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def split(self):
        parts = urlsplit(self.path)
        return unquote(parts.path), {k: v[0] for k, v in parse_qs(parts.query).items()}

    # ---- GET -----------------------------------------------------------------------------
    def do_GET(self):
        path, query = self.split()
        if path.startswith("/rooms/") and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.serve_websocket(path[len("/rooms/"):])
        if path.startswith("/store/"):
            return self.store_get(path[len("/store/"):])
        if path == "/api/health":
            return self.send_body(200, {"status": "ok", "pricing": {"defaultPriceCents": 499, "defaultCurrency": "usd"}})
        if path == "/api/stripe/claim-unlock":
            return self.claim_unlock(query)
        if path == "/api/verify-code":
            return self.send_body(200, {"success": False, "message": "Invalid release code", "remainingUses": 0})
        if path.startswith("/checkout/"):
            return self.send_body(200, "<html><body>Test checkout: payment pending.</body></html>", "text/html")
        if path == "/__test/requests":
            with lock:
                return self.send_body(200, {"paths": list(request_log)})
        return self.serve_file(path)

    do_HEAD = do_GET

    def serve_file(self, path):
        relative = path.lstrip("/")
        full = os.path.normpath(os.path.join(DATA_DIR, relative))
        if not full.startswith(DATA_DIR + os.sep):
            return self.send_body(404, {"error": "not found"})
        with lock:
            request_log.append(path)
        if os.path.isfile(full):
            with open(full, "rb") as f:
                body = f.read()
            kind = {".json": "application/json", ".pdf": "application/pdf", ".png": "image/png"}.get(
                os.path.splitext(full)[1].lower(), "application/octet-stream")
            return self.send_body(200, body, kind)
        if relative in placeholder_names:
            return self.send_body(200, placeholder_png(relative), "image/png")
        return self.send_body(404, {"error": "not found"})

    # ---- object store --------------------------------------------------------------------
    def authorized(self):
        if self.headers.get("X-Custom-Auth-Key") == AUTH_KEY:
            return True
        self.send_body(401, {"error": "unauthorized"})
        return False

    def store_get(self, key):
        if not self.authorized():
            return
        with lock:
            data = object_store.get(key)
        if data is None:
            return self.send_body(404, {"error": "not found"})
        self.send_body(200, data, "application/octet-stream")

    def do_PUT(self):
        path, _ = self.split()
        if not path.startswith("/store/"):
            return self.send_body(404, {"error": "not found"})
        body = self.read_body()
        if not self.authorized():
            return
        with lock:
            object_store[path[len("/store/"):]] = body
        self.send_body(200, {"success": True, "key": path[len("/store/"):]})

    # ---- POST ----------------------------------------------------------------------------
    def do_POST(self):
        path, query = self.split()
        body = self.read_body()
        if path == "/api/stripe/create-checkout-session":
            try:
                request = json.loads(body or b"{}")
            except ValueError:
                return self.send_body(400, {"success": False, "message": "Bad request"})
            purchase_id = request.get("purchaseId")
            if not purchase_id:
                return self.send_body(400, {"success": False, "message": "Missing purchaseId"})
            session_id = "cs_test_" + uuid.uuid4().hex[:16]
            with lock:
                checkouts[purchase_id] = {"sessionId": session_id, "status": "pending", "releaseCode": None}
            host = self.headers.get("Host", "127.0.0.1")
            return self.send_body(200, {"success": True, "sessionId": session_id,
                                        "checkoutUrl": "http://%s/checkout/%s" % (host, session_id)})
        if path == "/__test/stripe/mark-paid":
            purchase_id = query.get("purchase_id")
            with lock:
                checkout = checkouts.get(purchase_id)
                if checkout is not None:
                    checkout["status"] = "paid"
                    checkout["releaseCode"] = "TEST-" + uuid.uuid4().hex[:8].upper()
            if checkout is None:
                return self.send_body(404, {"success": False, "status": "not_found"})
            return self.send_body(200, {"success": True, "status": "paid"})
        if path == "/__test/reset":
            with lock:
                request_log.clear()
                object_store.clear()
                checkouts.clear()
            return self.send_body(200, {"success": True})
        return self.send_body(404, {"error": "not found"})

    def claim_unlock(self, query):
        with lock:
            checkout = checkouts.get(query.get("purchase_id"))
            checkout = dict(checkout) if checkout else None
        if checkout is None:
            return self.send_body(200, {"success": False, "status": "not_found", "message": "Unknown purchase"})
        if checkout["status"] == "paid":
            return self.send_body(200, {"success": True, "status": "paid", "releaseCode": checkout["releaseCode"]})
        return self.send_body(200, {"success": True, "status": "pending", "message": "Payment pending"})

    # ---- WebSocket relay -----------------------------------------------------------------
    def serve_websocket(self, room_id):
        key = self.headers.get("Sec-WebSocket-Key")
        if not room_id or not key:
            return self.send_body(400, {"error": "bad websocket request"})
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode("ascii")).digest()).decode("ascii")
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True

        client = WebSocketClient(self, room_id)
        with lock:
            rooms.setdefault(room_id, set()).add(client)
        broadcast_presence(room_id)
        fragments = []
        try:
            while True:
                frame, payload = client.read_frame()
                if frame is None:
                    break
                fin, opcode = frame
                if opcode == 0x8:
                    client.send_frame(0x8, payload[:2])
                    break
                if opcode == 0x9:
                    client.send_frame(0xA, payload)
                    continue
                if opcode in (0x1, 0x0):
                    fragments.append(payload)
                    if not fin:
                        continue
                    text = b"".join(fragments).decode("utf-8", "replace")
                    fragments = []
                    with lock:
                        others = [c for c in rooms.get(room_id, ()) if c is not client]
                    for other in others:
                        other.send_text(text)
        except (OSError, struct.error):
            pass
        finally:
            with lock:
                members = rooms.get(room_id)
                if members is not None:
                    members.discard(client)
                    if not members:
                        del rooms[room_id]
            broadcast_presence(room_id)


def main(argv):
    global DATA_DIR, AUTH_KEY
    port = 8765
    args = list(argv)
    while args:
        arg = args.pop(0)
        if arg == "--data":
            DATA_DIR = os.path.abspath(args.pop(0))
        elif arg == "--auth-key":
            AUTH_KEY = args.pop(0)
        else:
            port = int(arg)
    scan_data_set()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    sys.stderr.write("stub: serving %s on http://127.0.0.1:%d\n" % (DATA_DIR, port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
