#!/usr/bin/env python3
"""Stand-in for the app's backend and its IPTV panel (Python 3, standard library only).

Serves on 127.0.0.1 (port from the first argument, default 8080) what the app asks for,
computed from stubs/data/:
  GET  /app/live?token=T          live state (64-character token), with `server` = this base URL
  POST /app/ping                  prints each presence body on a line
  GET  /player_api.php?username&password&action=...
       get_vod_categories, get_series_categories, get_vod_streams, get_series (category_id),
       get_series_info (series_id), get_short_epg (stream_id; Base64 texts, times around now)
  GET  /live|movie|series/U/P/ID.EXT  redirect to /media/..., which serves some bytes
  GET  /img/NAME.png              a small solid PNG
"""
import base64, http.server, json, os, struct, sys, time, zlib
from urllib.parse import urlparse, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
LIVE = json.load(open(os.path.join(DATA, "live.json"), encoding="utf-8"))
VOD = json.load(open(os.path.join(DATA, "vod.json"), encoding="utf-8"))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
BASE = "http://127.0.0.1:%d" % PORT


def absolute(u):
    return BASE + "/" + u if u and not u.startswith("http") else u


def png(name):
    # une couleur moyenne par nom (le texte blanc reste lisible), un carré plein de 32 px
    c = zlib.crc32(name.encode())
    rgb = bytes([((c >> 16) & 0x7F) | 0x20, ((c >> 8) & 0x7F) | 0x20, (c & 0x7F) | 0x20])
    raw = (b"\0" + rgb * 32) * 32
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def live_state():
    out = {k: v for k, v in LIVE.items() if k != "epg"}
    out["server"] = BASE
    out["chans"] = [[c[0], c[1], absolute(c[2]), c[3], c[4], c[5]] for c in LIVE["chans"]]
    for k in ("catsB", "catsL"):
        out[k] = [dict(c, img=absolute(c["img"])) for c in LIVE[k]]
    return out


def short_epg(stream_id):
    texts = LIVE["epg"].get(stream_id, ["Programme", "En direct", "Programme suivant", "À suivre"])
    start = int(time.time()) // 1800 * 1800
    b64 = lambda s: base64.b64encode(s.encode()).decode()
    fmt = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))
    return {"epg_listings": [
        {"id": str(i), "epg_id": stream_id, "title": b64(texts[2 * i]), "description": b64(texts[2 * i + 1]),
         "start": fmt(start + i * 1800), "end": fmt(start + (i + 1) * 1800),
         "start_timestamp": str(start + i * 1800), "stop_timestamp": str(start + (i + 1) * 1800)}
        for i in range(2)]}


def with_icons(items):
    return [dict(o, **{k: absolute(o[k]) for k in ("stream_icon", "cover") if k in o}) for o in items]


def panel(q):
    action, cat = q.get("action", ""), q.get("category_id")
    if action == "get_vod_categories":
        return VOD["vod_categories"]
    if action == "get_series_categories":
        return VOD["series_categories"]
    if action in ("get_vod_streams", "get_series"):
        items = VOD["movies" if action == "get_vod_streams" else "series"]
        return with_icons([o for o in items if cat is None or o["category_id"] == cat])
    if action == "get_series_info":
        info = VOD["series_info"].get(q.get("series_id", ""))
        if info is None:
            return []
        eps = {s: [dict(e, info={"movie_image": absolute(e["info"]["movie_image"])}) for e in l]
               for s, l in info["episodes"].items()}
        return {"info": info["info"], "episodes": eps}
    if action == "get_short_epg":
        return short_epg(q.get("stream_id", ""))
    return {"user_info": {"auth": 1, "username": LIVE["user"], "status": "Active"}}


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, code, body=b"", ctype="application/json", headers=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        parts = u.path.strip("/").split("/")
        authed = q.get("username") == LIVE["user"] and q.get("password") == LIVE["pass"]
        if u.path == "/app/live":
            if len(q.get("token", "")) != 64:
                return self.send(401, {"error": "token invalide"})
            return self.send(200, live_state())
        if u.path == "/player_api.php":
            # un panneau répond auth 0 à de mauvais identifiants
            return self.send(200, panel(q) if authed else {"user_info": {"auth": 0}})
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            if parts[1:3] != [LIVE["user"], LIVE["pass"]]:
                return self.send(403, {"error": "identifiants"})
            return self.send(302, headers=[("Location", BASE + "/media/%s/%s" % (parts[0], parts[3]))])
        if parts[0] == "media":
            return self.send(200, b"\x47" + bytes(188 * 64 - 1), "video/mp2t")
        if parts[0] == "img" and u.path.endswith(".png"):
            return self.send(200, png(parts[-1]), "image/png")
        self.send(404, {"error": "introuvable"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0) or 0))
        if self.path.startswith("/app/ping"):
            print("ping", body.decode("utf-8", "replace"), flush=True)
            return self.send(200, {"ok": True})
        self.send(404, {"error": "introuvable"})

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    print("backend stand-in on", BASE, flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
