"""Stand-in for the school portal and its file storage, which can't be had here.

Serves the endpoints of APIInterface from the data in portal.json, stores what is posted, and
stores (PUT) and serves (GET) files under /files/, starting with those in stubs/files/.
Prints its base URL, then serves until stopped: python3 stubs/portal.py [port]
"""
import json
import mimetypes
import os
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
files = {}
store = {}


class Portal(BaseHTTPRequestHandler):
    def reply(self, code, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def path_only(self):
        return self.path.split("?")[0].strip("/")

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def do_GET(self):
        path = self.path_only()
        notices = sorted(store["notices"], key=lambda n: n["id"], reverse=True)
        if path in ("api/notices", "api/notifications"):
            self.reply(200, {"data": notices})
        elif path.startswith("api/notices/"):
            found = [n for n in notices if str(n["id"]) == path.rsplit("/", 1)[1]]
            self.reply(200, {"data": found[0]}) if found else self.reply(404, {"message": "No such notice"})
        elif path == "api/classes":
            self.reply(200, {"data": store["classes"]})
        elif path.startswith("files/") and path[6:] in files:
            self.reply(200, files[path[6:]], mimetypes.guess_type(path)[0] or "application/octet-stream")
        else:
            self.reply(404, {"message": "Not found"})

    def do_POST(self):
        path = self.path_only()
        if path == "api/notices":
            notice = json.loads(self.body())
            notice["id"] = max([n["id"] for n in store["notices"]], default=0) + 1
            notice["created_at"] = datetime.now().strftime("%Y-%m-%d %H:%M:%S")
            store["notices"].append(notice)
            self.reply(200, {"data": notice})
        elif path == "api/online_exam/answers":
            form = {k: v[0] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}
            question = next((q for q in store["questions"] if str(q["id"]) == form.get("question_id")), None)
            if question is None:
                self.reply(200, {"status": False, "message": "No such question", "data": None})
            else:
                store["answers"].append(form)
                self.reply(200, {"status": True, "message": "Answer saved", "data": question})
        else:
            self.reply(404, {"message": "Not found"})

    def do_PUT(self):
        path = self.path_only()
        if path.startswith("files/"):
            files[path[6:]] = self.body()
            self.reply(200, {"path": path[6:]})
        else:
            self.reply(404, {"message": "Not found"})


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Portal)
    base = "http://127.0.0.1:%d" % server.server_port
    with open(os.path.join(HERE, "portal.json")) as sample:
        store.update(json.loads(sample.read().replace("{files}", base + "/files")))
    store["answers"] = []
    top = os.path.join(HERE, "files")
    for folder, _, names in os.walk(top):
        for name in names:
            with open(os.path.join(folder, name), "rb") as f:
                files[os.path.relpath(os.path.join(folder, name), top)] = f.read()
    print(base, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
