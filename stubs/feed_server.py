#!/usr/bin/env python3
"""Stand-in for the feed server, which can't be had here.

Answers what RemoteRequest posts to <feedServerUrl>/feeds: form params query, offset, limit and
feedids (a JSON list of ids). It gives the feeds of feeds.json beside it whose titles hold a word
of the query, or whose ids are in feedids, in file order, paged by offset and limit, as
{"feeds": [...]}.
Usage: python3 stubs/feed_server.py [port]   (8347 by default, the port of feedServerUrl)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'feeds.json')) as f:
    FEEDS = json.load(f)


def words(text):
    return set(re.split(r'\W+', text.lower())) - {''}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/feeds':
            self.send_error(404)
            return
        length = int(self.headers.get('Content-Length', 0))
        params = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        query = words(params.get('query', ''))
        ids = set(json.loads(params.get('feedids', '[]')))
        offset = int(params.get('offset', 0))
        limit = int(params.get('limit', 20))
        found = [feed for feed in FEEDS if feed['feedid'] in ids or query & words(feed['title'])]
        body = json.dumps({'feeds': found[offset:offset + limit]}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8347), Handler).serve_forever()
