#!/usr/bin/env python3
"""Stand-in for the studio's cloud API, which can't be had here: a small working replacement for
development and tests, not the studio's server.

It serves the routes that the capture app calls under /api/v1/, from the data in cloud_data.json,
over HTTPS on 127.0.0.1 with the key in cloud_key.pem and the certificate that the app trusts,
src/main/res/raw/weltarel_cloud_direct.pem. Tokens, uploads and the prompter's shot live in memory.

    python3 stubs/cloud_api.py [--port 8443]

Prints "listening on https://127.0.0.1:<port>/api/v1/" once it answers.
"""
import argparse, hashlib, json, math, os, re, secrets, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
CERTIFICATE = os.path.join(HERE, "..", "src", "main", "res", "raw", "weltarel_cloud_direct.pem")


class Failure(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


class Cloud:
    """The server's state and rules, apart from HTTP."""

    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.accounts = {a["username"]: a for a in data["accounts"]}
        self.clients = {c["id"]: c for c in data["clients"]}
        self.projects = {p["id"]: p for p in data["projects"]}
        self.shots = {s["id"]: s for s in data["shots"]}
        self.tokens = {}
        self.failures = {}
        self.uploaded = {s["id"]: set(s.get("uploaded_usages", [])) for s in data["shots"]}
        self.shared_counts = {}
        self.sessions = {}
        self.jobs = {}
        self.prompter = {}

    # Accounts and what they may see
    def login(self, body):
        username, password = str(body.get("username", "")), str(body.get("password", ""))
        limit, now = self.data["login_rate_limit"], time.time()
        recent = [t for t in self.failures.get(username, []) if now - t < limit["window_seconds"]]
        self.failures[username] = recent
        if len(recent) >= limit["failures"]:
            raise Failure(429, "LOGIN_RATE_LIMITED")
        account = self.accounts.get(username)
        if account is None or account["password"] != password:
            recent.append(now)
            raise Failure(401, "LOGIN_FAILED")
        if not account.get("active", True):
            raise Failure(403, "USER_INACTIVE")
        lifetime = self.data["token_lifetime_seconds"]["keep_signed_in" if body.get("keep_signed_in") else "session"]
        token = secrets.token_hex(24)
        self.tokens[token] = (username, now + lifetime)
        return {"access_token": token, "token_type": "bearer", "expires_in": lifetime}

    def account(self, authorization):
        if not authorization.startswith("Bearer "):
            raise Failure(401, "AUTH_REQUIRED")
        username, expires = self.tokens.get(authorization[7:].strip(), (None, 0))
        if username is None:
            raise Failure(401, "TOKEN_INVALID")
        if time.time() >= expires:
            raise Failure(401, "TOKEN_EXPIRED")
        return self.accounts[username]

    def project(self, account, project_id):
        for client_id in account["clients"]:
            if project_id in self.clients[client_id]["projects"]:
                return self.clients[client_id], self.projects[project_id]
        raise Failure(404, "PROJECT_NOT_FOUND")

    def shot(self, account, shot_id):
        for client_id in account["clients"]:
            for project_id in self.clients[client_id]["projects"]:
                if shot_id in self.projects[project_id]["shots"]:
                    return self.projects[project_id], self.shots[shot_id]
        raise Failure(404, "SHOT_NOT_FOUND")

    # Lists and counts
    def completed(self, shot):
        slots = max(1, len(shot.get("shot_plan", [])))
        return all(f"shot_{n}" in self.uploaded[shot["id"]] for n in range(1, slots + 1))

    def client_list(self, account):
        return [{k: self.clients[c][k] for k in ("id", "name", "industry")} for c in account["clients"]]

    def project_list(self, account, client_id):
        if client_id not in account["clients"]:
            raise Failure(404, "CLIENT_NOT_FOUND")
        rows = []
        for project_id in self.clients[client_id]["projects"]:
            project = self.projects[project_id]
            shots = [self.shots[s] for s in project["shots"]]
            rows.append({"id": project_id, "name": project["name"], "shot_total": len(shots),
                         "shot_completed": sum(1 for s in shots if self.completed(s))})
        return rows

    def shot_list(self, account, project_id):
        _, project = self.project(account, project_id)
        return [dict({k: s[k] for k in ("id", "code", "topic") if k in s}, completed=self.completed(s))
                for s in (self.shots[i] for i in project["shots"])]

    def shot_detail(self, account, shot_id):
        _, shot = self.shot(account, shot_id)
        detail = {k: shot[k] for k in ("id", "code", "topic", "shot_plan", "quality_rules") if k in shot}
        detail["uploaded_usages"] = sorted(self.uploaded[shot_id])
        return detail

    def shared_capture(self, account, project_id):
        client, project = self.project(account, project_id)
        categories = [dict(c, upload_count=self.shared_counts.get((project_id, c["code"]), 0))
                      for c in project.get("shared_categories", [])]
        return {"client_name": client["name"], "anchor_shot_id": project["anchor_shot_id"], "categories": categories}

    # The prompter phone follows the shot that the account's capture phone made active
    def set_prompter(self, account, body):
        self.shot(account, str(body.get("shot_id", "")))
        self.prompter[account["username"]] = body["shot_id"]
        return {"shot_id": body["shot_id"]}

    def get_prompter(self, account):
        shot_id = self.prompter.get(account["username"])
        if shot_id is None:
            return {}
        shot = self.shots[shot_id]
        return {"shot_id": shot_id, "code": shot.get("code", ""), "topic": shot["topic"], "script": shot.get("script", "")}

    # Resumable uploads and the cloud jobs that check them
    def open_session(self, account, body):
        project, _ = self.shot(account, str(body.get("shot_id", "")))
        size = int(body.get("size_bytes", 0))
        if size <= 0 or not re.fullmatch(r"[0-9a-f]{64}", str(body.get("sha256", ""))):
            raise Failure(422, "INVALID_UPLOAD")
        session_id = secrets.token_hex(12)
        part_size = self.data["upload_part_size_bytes"]
        self.sessions[session_id] = {
            "owner": account["username"], "project_id": project["id"], "shot_id": body["shot_id"],
            "usage": str(body.get("usage", "")), "size": size, "sha256": body["sha256"],
            "part_size": part_size, "part_count": max(1, math.ceil(size / part_size)), "parts": {}}
        return {"session_id": session_id}

    def session(self, account, session_id):
        session = self.sessions.get(session_id)
        if session is None or session["owner"] != account["username"]:
            raise Failure(410, "UPLOAD_SESSION_GONE")
        return session

    def session_state(self, account, session_id):
        session = self.session(account, session_id)
        return {"session_id": session_id, "part_size_bytes": session["part_size"],
                "part_count": session["part_count"], "uploaded_parts": sorted(session["parts"])}

    def put_part(self, account, session_id, number, payload):
        session = self.session(account, session_id)
        if not 1 <= number <= session["part_count"]:
            raise Failure(400, "PART_OUT_OF_RANGE")
        session["parts"][number] = payload
        return {"part": number, "size_bytes": len(payload)}

    def complete(self, account, session_id):
        session = self.session(account, session_id)
        if len(session["parts"]) != session["part_count"]:
            raise Failure(409, "UPLOAD_INCOMPLETE")
        del self.sessions[session_id]
        joined = b"".join(session["parts"][n] for n in range(1, session["part_count"] + 1))
        job = {"owner": account["username"], "state": "completed", "error_code": ""}
        if len(joined) != session["size"]:
            job.update(state="failed", error_code="SIZE_MISMATCH")
        elif hashlib.sha256(joined).hexdigest() != session["sha256"]:
            job.update(state="failed", error_code="CHECKSUM_MISMATCH")
        else:
            usage = session["usage"]
            self.uploaded[session["shot_id"]].add(usage)
            if usage.startswith("shared_"):
                key = (session["project_id"], usage[len("shared_"):])
                self.shared_counts[key] = self.shared_counts.get(key, 0) + 1
        job_id = secrets.token_hex(12)
        self.jobs[job_id] = job
        return {"job_id": job_id}

    def job(self, account, job_id):
        job = self.jobs.get(job_id)
        if job is None or job["owner"] != account["username"]:
            raise Failure(404, "JOB_NOT_FOUND")
        return {"job_id": job_id, "state": job["state"], "error_code": job["error_code"]}

    # The app update on offer
    def update(self, query):
        offer = self.data["app_update"]
        current = int(query.get("version_code", ["0"])[0] or 0)
        if query.get("channel", [""])[0] != offer["channel"] or offer["version_code"] <= current:
            return {"update_available": False}
        return {"update_available": True, "version_code": offer["version_code"], "version_name": offer["version_name"],
                "release_notes": offer["release_notes"], "download_url": f"app-updates/android/files/{offer['version_code']}"}


ROUTES = [
    ("POST", r"auth/mobile-login", False, lambda c, a, m, b, q: c.login(b)),
    ("GET", r"app-updates/android", False, lambda c, a, m, b, q: c.update(q)),
    ("GET", r"mobile/clients", True, lambda c, a, m, b, q: c.client_list(a)),
    ("GET", r"mobile/clients/([^/]+)/projects", True, lambda c, a, m, b, q: c.project_list(a, m[0])),
    ("GET", r"mobile/projects/([^/]+)/shots", True, lambda c, a, m, b, q: c.shot_list(a, m[0])),
    ("GET", r"mobile/projects/([^/]+)/shared-capture", True, lambda c, a, m, b, q: c.shared_capture(a, m[0])),
    ("GET", r"mobile/shots/([^/]+)", True, lambda c, a, m, b, q: c.shot_detail(a, m[0])),
    ("POST", r"mobile/prompter/active", True, lambda c, a, m, b, q: c.set_prompter(a, b)),
    ("GET", r"mobile/prompter/active", True, lambda c, a, m, b, q: c.get_prompter(a)),
    ("POST", r"uploads/resumable-sessions", True, lambda c, a, m, b, q: c.open_session(a, b)),
    ("GET", r"uploads/resumable-sessions/([^/]+)", True, lambda c, a, m, b, q: c.session_state(a, m[0])),
    ("PUT", r"uploads/resumable-sessions/([^/]+)/parts/(\d+)", True, lambda c, a, m, b, q: c.put_part(a, m[0], int(m[1]), b)),
    ("POST", r"uploads/resumable-sessions/([^/]+)/complete", True, lambda c, a, m, b, q: c.complete(a, m[0])),
    ("GET", r"jobs/([^/]+)", True, lambda c, a, m, b, q: c.job(a, m[0])),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    cloud = None

    def do_GET(self): self.answer("GET")
    def do_POST(self): self.answer("POST")
    def do_PUT(self): self.answer("PUT")

    def answer(self, method):
        url = urlsplit(self.path)
        payload = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = url.path.removeprefix("/api/v1/")
        try:
            if method == "GET" and re.fullmatch(r"app-updates/android/files/\d+", path):
                return self.send(200, self.update_file(path), "application/vnd.android.package-archive")
            for route_method, pattern, auth, action in ROUTES:
                match = re.fullmatch(pattern, path)
                if match and route_method == method:
                    body = payload if method == "PUT" else json.loads(payload or b"{}")
                    with self.cloud.lock:
                        account = self.cloud.account(self.headers.get("Authorization", "")) if auth else None
                        result = action(self.cloud, account, match.groups(), body, parse_qs(url.query))
                    return self.send(200, json.dumps(result, ensure_ascii=False).encode())
            raise Failure(404, "NOT_FOUND")
        except Failure as failure:
            self.send(failure.status, json.dumps({"detail": failure.code}).encode())
        except (ValueError, KeyError, TypeError):
            self.send(400, json.dumps({"detail": "BAD_REQUEST"}).encode())

    def update_file(self, path):
        offer = self.cloud.data["app_update"]
        if path.rsplit("/", 1)[1] != str(offer["version_code"]):
            raise Failure(404, "NOT_FOUND")
        with open(os.path.join(HERE, offer["file"]), "rb") as f:
            return f.read()

    def send(self, status, body, content_type="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8443, help="0 picks a free port")
    parser.add_argument("--data", default=os.path.join(HERE, "cloud_data.json"))
    options = parser.parse_args()
    with open(options.data, encoding="utf-8") as f:
        Handler.cloud = Cloud(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(CERTIFICATE, os.path.join(HERE, "cloud_key.pem"))
    server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"listening on https://127.0.0.1:{server.server_address[1]}/api/v1/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
