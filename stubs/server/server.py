#!/usr/bin/env python3
"""Stand-in for the app's sync server, which cannot be had here.

A small working replacement (Python 3 standard library only) for every path the app's
ServerSync, AppUpdater, EnvInfoFetcher (server proxy) and TrackSnapper (route proxy) call:
accounts and bearer tokens, stored footprints / track points / quality events per account,
full backup up (gzip or plain) and down, nearest city and its weather from cities.json,
a road-like route through given points, and the APK it is given with its real size and SHA-256.
State lives in memory. Binds 127.0.0.1 only and prints `PORT <n>` as its first line.

  python3 stubs/server/server.py [--port N] [--user NAME:PASSWORD ...]
      [--apk FILE --apk-version-code N --apk-version-name S]
      [--android-key K --web-key K --web-sign-secret S] [--no-gzip]
"""
import argparse
import gzip
import hashlib
import json
import math
import os
import secrets
import shutil
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
EARTH_R = 6_371_000.0
ENV_MAX_KM = 100.0
ROUTE_STEP_M = 20.0
APK_PATH = "/api/app/latest.apk"


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def distance_m(a, b):
    """Haversine distance in metres between two (lng, lat) pairs."""
    lng1, lat1, lng2, lat2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * EARTH_R * math.asin(min(1.0, math.sqrt(h)))


def parse_lnglat(text, what):
    try:
        lng, lat = (float(v) for v in text.split(","))
    except (AttributeError, ValueError):
        raise ApiError(400, f"{what} 需为 lng,lat")
    if not (-180.0 <= lng <= 180.0 and -90.0 <= lat <= 90.0):
        raise ApiError(400, f"{what} 超出经纬度范围")
    return lng, lat


def manhattan_route(points):
    """An L-shaped path (east-west leg, then north-south leg) between consecutive points, every ~20 m."""
    out = [points[0]]
    for a, b in zip(points, points[1:]):
        corner = (b[0], a[1])
        for p, q in ((a, corner), (corner, b)):
            d = distance_m(p, q)
            if d == 0:
                continue
            n = max(1, math.ceil(d / ROUTE_STEP_M))
            out += [(p[0] + (q[0] - p[0]) * i / n, p[1] + (q[1] - p[1]) * i / n) for i in range(1, n + 1)]
    return [[round(lng, 7), round(lat, 7)] for lng, lat in out]


def num(value):
    return value if isinstance(value, (int, float)) and not isinstance(value, bool) else 0


def to_entity(entry):
    """FootprintEntry (carbonSavedKg) -> FootprintEntity (carbonSaved), the shape GET /api/sync answers."""
    fp = dict(entry)
    if "carbonSavedKg" in fp:
        fp["carbonSaved"] = fp.pop("carbonSavedKg")
    return fp


def list_field(body, name, required=True):
    value = body.get(name, None if required else [])
    if not isinstance(value, list) or not all(isinstance(v, dict) for v in value):
        raise ApiError(400, f"{name} 需为对象数组")
    return value


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "CalraroSyncStub/1"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    # ---------- plumbing ----------

    def dispatch(self, method):
        try:
            self.raw = self.read_body()
            url = urlsplit(self.path)
            self.query = parse_qs(url.query)
            path = url.path.rstrip("/") or "/"
            arg = None
            if path.startswith("/api/sync/footprints/"):
                path, arg = "/api/sync/footprints/{id}", path.rsplit("/", 1)[1]
            methods = ROUTES.get(path)
            if methods is None:
                raise ApiError(404, f"未知路径 {url.path}")
            if method not in methods:
                raise ApiError(405, f"{url.path} 不支持 {method}")
            func, needs_auth = methods[method]
            self.user = self.authorize() if needs_auth else None
            func(self, *([arg] if arg is not None else []))
        except ApiError as e:
            self.send_json(e.status, {"error": str(e)})
        except (ConnectionError, TimeoutError):
            self.close_connection = True
        except Exception as e:  # noqa: BLE001 - every failure answers JSON
            self.send_json(500, {"error": f"服务器内部错误: {e.__class__.__name__}: {e}"})

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                parts.append(self.rfile.read(size))
                self.rfile.readline()
            raw = b"".join(parts)
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if raw and self.headers.get("Content-Encoding", "").lower() == "gzip":
            if self.server.opts.no_gzip:
                raise ApiError(400, "服务器不支持 gzip 压缩的请求体")
            try:
                raw = gzip.decompress(raw)
            except (OSError, EOFError) as e:
                raise ApiError(400, f"gzip 解压失败: {e}")
        return raw

    def json_body(self):
        try:
            body = json.loads(self.raw.decode("utf-8") or "{}")
        except (UnicodeDecodeError, ValueError) as e:
            raise ApiError(400, f"请求体不是合法 JSON: {e}")
        if not isinstance(body, dict):
            raise ApiError(400, "请求体需为 JSON 对象")
        return body

    def authorize(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            raise ApiError(401, "缺少登录凭证")
        self.token = auth[7:].strip()
        with self.server.lock:
            user = self.server.tokens.get(self.token)
        if user is None:
            raise ApiError(401, "登录凭证失效，请重新登录")
        return user

    def account(self):
        return self.server.data.setdefault(self.user, {"footprints": [], "trackPoints": [], "quality": []})

    def param(self, name):
        return (self.query.get(name) or [""])[0].strip()

    def send_json(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)  # also writes the Date header (RFC 1123, GMT)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    # ---------- accounts ----------

    def login(self):
        body = self.json_body()
        username, password = body.get("username"), body.get("password")
        if not isinstance(username, str) or not isinstance(password, str) or not username or not password:
            raise ApiError(400, "需要 username 与 password")
        if self.server.users.get(username) != password:
            raise ApiError(401, "账号或密码错误")
        token = secrets.token_hex(24)
        with self.server.lock:
            self.server.tokens[token] = username
        self.send_json(200, {"token": token, "username": username})

    def logout(self):
        with self.server.lock:
            self.server.tokens.pop(self.token, None)
        self.send_json(200, {"ok": True})

    def whoami(self):
        self.send_json(200, {"username": self.user})

    # ---------- data ----------

    def track(self):
        points = list_field(self.json_body(), "points")
        with self.server.lock:
            stored = self.account()["trackPoints"]
            stored.extend(points)
            total = len(stored)
        self.send_json(200, {"ok": True, "received": len(points), "total": total})

    def sync_put(self):
        body = self.json_body()
        footprints = [to_entity(fp) for fp in list_field(body, "footprints", required=False)]
        points = list_field(body, "trackPoints", required=False)
        with self.server.lock:
            acc = self.account()
            acc["footprints"], acc["trackPoints"] = footprints, points
        self.send_json(200, {"ok": True, "footprints": len(footprints), "trackPoints": len(points)})

    def sync_get(self):
        with self.server.lock:
            acc = self.account()
            snapshot = {
                "version": 1,
                "exportedAt": int(time.time() * 1000),
                "footprints": list(acc["footprints"]),
                "trackPoints": list(acc["trackPoints"]),
            }
        self.send_json(200, snapshot)

    def footprints_upsert(self):
        entries = list_field(self.json_body(), "footprints")
        with self.server.lock:
            stored = self.account()["footprints"]
            for entry in entries:
                fp = to_entity(entry)
                at = num(fp.get("happenedAt"))
                same = (lambda old: num(old.get("happenedAt")) == at) if at > 0 else (lambda old: old.get("id") == fp.get("id"))
                idx = next((i for i, old in enumerate(stored) if same(old)), None)
                if idx is None:
                    stored.append(fp)
                else:
                    stored[idx] = fp
        self.send_json(200, {"ok": True, "upserted": len(entries)})

    def footprint_delete(self, raw_id):
        try:
            fid, at = int(raw_id), int(self.param("at") or 0)
        except ValueError:
            raise ApiError(400, "id 与 at 需为整数")
        with self.server.lock:
            acc = self.account()
            before = len(acc["footprints"]), len(acc["trackPoints"])
            if at > 0:
                acc["footprints"] = [f for f in acc["footprints"] if num(f.get("happenedAt")) != at]
                acc["trackPoints"] = [p for p in acc["trackPoints"] if num(p.get("sessionId")) != at]
            else:
                acc["footprints"] = [f for f in acc["footprints"] if f.get("id") != fid]
            removed = before[0] - len(acc["footprints"]), before[1] - len(acc["trackPoints"])
        self.send_json(200, {"ok": True, "footprints": removed[0], "trackPoints": removed[1]})

    def quality(self):
        events = list_field(self.json_body(), "events")
        with self.server.lock:
            self.account()["quality"].extend(events)
        self.send_json(200, {"ok": True, "received": len(events)})

    # ---------- services ----------

    def env(self):
        here = parse_lnglat(self.param("location"), "location")
        best = min(self.server.cities, key=lambda c: distance_m(here, (c["longitude"], c["latitude"])))
        if distance_m(here, (best["longitude"], best["latitude"])) > ENV_MAX_KM * 1000:
            self.send_json(200, {})
            return
        self.send_json(200, {
            "city": best["name"],
            "adcode": best["adcode"],
            "weather": best["weather"],
            "temperature": best["temperature"],
            "address": f"{best['name']}附近",
        })

    def keys(self):
        o = self.server.opts
        self.send_json(200, {"androidKey": o.android_key, "webKey": o.web_key, "webSignSecret": o.web_sign_secret})

    def health(self):
        self.send_json(200, {"ok": True})

    def route(self):
        origin = parse_lnglat(self.param("origin"), "origin")
        destination = parse_lnglat(self.param("destination"), "destination")
        waypoints = [parse_lnglat(w, "waypoints") for w in self.param("waypoints").split(";") if w.strip()]
        self.send_json(200, {"polyline": manhattan_route([origin, *waypoints, destination])})

    def app_info(self):
        o = self.server.opts
        info = {"available": False, "versionCode": 0, "versionName": "", "size": 0, "sha256": "", "downloadPath": APK_PATH}
        if o.apk and os.path.isfile(o.apk):
            digest = hashlib.sha256()
            with open(o.apk, "rb") as f:
                for chunk in iter(lambda: f.read(1 << 16), b""):
                    digest.update(chunk)
            info.update(available=True, versionCode=o.apk_version_code, versionName=o.apk_version_name,
                        size=os.path.getsize(o.apk), sha256=digest.hexdigest())
        self.send_json(200, info)

    def app_download(self):
        apk = self.server.opts.apk
        if not apk or not os.path.isfile(apk):
            raise ApiError(404, "服务器上没有安装包")
        with open(apk, "rb") as f:
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(os.fstat(f.fileno()).st_size))
            self.end_headers()
            shutil.copyfileobj(f, self.wfile)


ROUTES = {
    "/api/login": {"POST": (Handler.login, False)},
    "/api/logout": {"POST": (Handler.logout, True)},
    "/api/whoami": {"GET": (Handler.whoami, True)},
    "/api/track": {"POST": (Handler.track, True)},
    "/api/sync": {"GET": (Handler.sync_get, True), "PUT": (Handler.sync_put, True)},
    "/api/sync/footprints": {"PUT": (Handler.footprints_upsert, True)},
    "/api/sync/footprints/{id}": {"DELETE": (Handler.footprint_delete, True)},
    "/api/env": {"GET": (Handler.env, True)},
    "/api/keys": {"GET": (Handler.keys, True)},
    "/api/health": {"GET": (Handler.health, False)},
    "/api/quality": {"POST": (Handler.quality, True)},
    "/api/route": {"GET": (Handler.route, True)},
    "/api/app": {"GET": (Handler.app_info, False)},
    APK_PATH: {"GET": (Handler.app_download, False)},
}


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's sync server.")
    ap.add_argument("--port", type=int, default=0, help="0 = a free port")
    ap.add_argument("--user", action="append", default=[], metavar="NAME:PASSWORD")
    ap.add_argument("--apk")
    ap.add_argument("--apk-version-code", type=int, default=0)
    ap.add_argument("--apk-version-name", default="")
    ap.add_argument("--android-key", default="")
    ap.add_argument("--web-key", default="")
    ap.add_argument("--web-sign-secret", default="")
    ap.add_argument("--no-gzip", action="store_true", help="answer 400 to a gzip-encoded body")
    opts = ap.parse_args()
    users = {}
    for spec in opts.user or ["demo:demo123"]:
        name, sep, password = spec.partition(":")
        if not sep or not name or not password:
            ap.error(f"--user needs NAME:PASSWORD, got {spec!r}")
        users[name] = password
    if opts.apk and not os.path.isfile(opts.apk):
        ap.error(f"--apk: no such file {opts.apk}")

    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    server.opts, server.users, server.tokens, server.data = opts, users, {}, {}
    server.lock = threading.Lock()
    with open(os.path.join(HERE, "cities.json"), encoding="utf-8") as f:
        server.cities = json.load(f)["cities"]
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
