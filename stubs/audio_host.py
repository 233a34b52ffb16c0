#!/usr/bin/env python3
"""Stand-in for the audio host that the bundled song list points at: serves the tiny audio files
of audio/ beside this script over HTTP on localhost:8080 until it is stopped."""
import functools
import http.server
import os

folder = os.path.join(os.path.dirname(os.path.abspath(__file__)), "audio")
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer(("localhost", 8080), handler).serve_forever()
