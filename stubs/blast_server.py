#!/usr/bin/env python3
"""Stand-in for the NCBI BLAST web pages (cohen.net.BlastNCBI / PSIBlastNCBI, and Profile.blast
which uses BlastNCBI): python3 stubs/blast_server.py PORT serves on localhost:PORT (0: a free
port; the first line printed names the address) and answers

  POST .../blast/blast.cgi               blastp of SEQUENCE against DATALIB (stubs/db/DATALIB.fasta)
  POST .../blast/psiblast.cgi[/stepK]    PSI-BLAST round STEP_NUMBER + 1 (round 1 without it)

with a page holding the BLAST 2.2 text report (see blastlegacy.py). A PSI-BLAST round is run
again from the query by psiblast (as the rounds go when every hit below E_THRESH stays checked,
which the page's checkboxes are by default); its page has a checked_GI checkbox for each hit
(checked when below E_THRESH), the last round's matrix as hidden PSI_MATRIX, and
'Converged !!!' when no hit below E_THRESH is new to the posted checked_GI."""
import os
import re
import sys
import tempfile
import urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import blastlegacy


def psiblast_page(report, n, pssm, thresh, checked):
    """The page of the last round of the legacy REPORT: checkboxes on the hit lines."""
    lines = report.splitlines()
    rounds = [k for k, l in enumerate(lines) if l.startswith('Results from round ')]
    if len(rounds) > 1:
        lines = lines[:rounds[0]] + lines[rounds[-1]:]
    page, new, listing = [], False, False
    for l in lines:
        w = l.split()
        if l.startswith('Sequences producing'):
            listing = True
        elif l.startswith('>'):
            listing = False
        elif listing and len(w) > 2 and re.match(r'[\d.]+$', w[-2]) and re.match(r'[\d.e+-]+$', w[-1]):
            below = float(w[-1]) <= thresh
            new = new or (below and w[0] not in checked)
            page.append('<INPUT TYPE="checkbox" NAME="checked_GI" VALUE="%s"%s> %s'
                        % (w[0], ' CHECKED' if below else '', l))
            continue
        page.append(l)
    page.append('</PRE><FORM>')
    if os.path.exists(pssm):
        page.append('<INPUT TYPE="hidden" NAME= "PSI_MATRIX" VALUE = "%s">'
                    % blastlegacy.psi_matrix(n, blastlegacy.read_pssm(pssm)[2]))
    if not new:
        page.append('<B>Converged !!!</B>')
    return '\n'.join(page) + '\n</FORM>'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers['Content-Length'])).decode(),
                                     keep_blank_values=True)
        arg = lambda k, d: form.get(k, [d])[0].strip()
        path = urllib.parse.urlparse(self.path).path
        if not re.search(r'/blast/(blast\.cgi|psiblast\.cgi(/step\d+)?)$', path) or 'SEQUENCE' not in form:
            self.send_error(404)
            return
        with tempfile.TemporaryDirectory() as tmp:
            query, pssm = os.path.join(tmp, 'query.fasta'), os.path.join(tmp, 'pssm')
            seq = re.sub(r'[^A-Za-z]', '', arg('SEQUENCE', '')).upper()
            with open(query, 'w') as f:
                f.write('>\n%s\n' % seq)
            db, evalue, seg = arg('DATALIB', 'nr'), arg('EXPECT', '10'), 'L' in arg('FILTER', '')
            if '/psiblast.cgi' in path:
                thresh = float(arg('E_THRESH', '0.002'))
                report = blastlegacy.search(query, db, evalue, seg, int(arg('STEP_NUMBER', '0')) + 1,
                                            thresh, pssm)
                body = psiblast_page(blastlegacy.legacy(report), len(seq), pssm, thresh,
                                     set(form.get('checked_GI', [])))
            else:
                body = blastlegacy.legacy(blastlegacy.search(query, db, evalue, seg)) + '</PRE>'
        page = '<HTML><HEAD><TITLE>BLAST Search Results</TITLE></HEAD><BODY><PRE>\n%s\n</BODY></HTML>\n' % body
        data = page.encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/html')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    server = HTTPServer(('localhost', int(sys.argv[1])), Handler)
    print('BLAST stand-in serving on http://localhost:%d/' % server.server_port, flush=True)
    server.serve_forever()
