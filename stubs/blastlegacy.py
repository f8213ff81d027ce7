"""Shared part of the stand-ins for the legacy NCBI BLAST programs (stubs/bin/blastall,
stubs/bin/blastpgp) and the NCBI BLAST web pages (stubs/blast_server.py).

The search is handed on to Debian's ncbi-blast+ (blastp, psiblast) against stubs/db/NAME.fasta
(made into a BLAST+ database once, in a temp dir); the report is rewritten in the BLAST 2.2
text layout that cohen.mol.Profile.readBLAST reads."""
import os
import re
import shutil
import struct
import subprocess
import tempfile

STUBS = os.path.dirname(os.path.abspath(__file__))
NCBISTDAA = '-ABCDEFGHIKLMNPQRSTVWXYZU*OJ'  # letters of psiblast's PSSM rows


def database(name):
    """The BLAST+ database built from stubs/db/NAME.fasta."""
    fasta = os.path.join(STUBS, 'db', name + '.fasta')
    st = os.stat(fasta)
    top = os.path.join(tempfile.gettempdir(), 'cohen-blastdb-%d' % os.getuid())
    done = os.path.join(top, '%s-%d-%d' % (name, st.st_mtime_ns, st.st_size))
    if not os.path.isdir(done):
        os.makedirs(top, exist_ok=True)
        tmp = tempfile.mkdtemp(dir=top)
        subprocess.run(['makeblastdb', '-in', fasta, '-dbtype', 'prot', '-title', name,
                        '-out', os.path.join(tmp, name)], check=True, stdout=subprocess.DEVNULL)
        try:
            os.rename(tmp, done)
        except OSError:  # built by another search meanwhile
            shutil.rmtree(tmp)
    return os.path.join(done, name)


def search(query, db, evalue, seg, rounds=0, include=0.001, pssm=None):
    """Report of blastp (rounds 0) or of psiblast for up to ROUNDS rounds; PSSM names the file
    psiblast writes its last matrix to (none when nothing was found)."""
    if rounds:
        cmd = ['psiblast', '-num_iterations', str(rounds), '-inclusion_ethresh', str(include),
               '-comp_based_stats', '1']
    else:
        cmd = ['blastp', '-comp_based_stats', '0']
    cmd += ['-db', database(db), '-query', query, '-evalue', str(evalue), '-seg', 'yes' if seg else 'no']
    if pssm:
        cmd += ['-out_pssm', pssm, '-save_pssm_after_last_round']
    return subprocess.run(cmd, check=True, stdout=subprocess.PIPE, universal_newlines=True).stdout


def legacy(report):
    """The blastp/psiblast REPORT in the BLAST 2.2 layout: program BLASTP, 'Query=' with
    '(N letters)' once before 'Database:', '>name' ... ' Length = N', ' Score = ... Expect = ...',
    'Query: start SEQ end' / 'Sbjct: ...' in the columns of the match line, 'CONVERGED!'."""
    lines, out, query, i = report.splitlines(), [], None, 0
    while i < len(lines):
        l = lines[i]
        i += 1
        if i == 1:
            out.append('BLASTP ' + l.split(' ', 1)[1])
        elif l.startswith('Query='):
            block = [l]
            while not lines[i].startswith('Length='):
                if lines[i].strip():
                    block.append(lines[i])
                i += 1
            block.append('         (%s letters)' % lines[i][7:])
            i += 1
            query = query or block
        elif l.startswith('>'):
            out.append('>' + l[1:].lstrip())
            while not lines[i].startswith('Length='):
                out.append(' ' * 10 + lines[i].strip())
                i += 1
            out.append('          Length = ' + lines[i][7:])
            i += 1
        elif l.startswith(' Score ='):
            m = re.match(r' Score = *(\S+) bits \((\d+)\), +Expect(\S*) = ([^,]+)', l)
            out.append(' Score = %4s bits (%s), Expect%s = %s' % m.groups())
        elif re.match(r'(Query|Sbjct)  ', l):
            m = re.match(r'(\S+) ( +\d+ +)(\S+) +(\d+)$', l)
            out.append('%s:%s%s %s' % m.groups())
        elif l.startswith('Search has CONVERGED!'):
            out.append('CONVERGED!')
        else:
            out.append(l)
    at = next(k for k, l in enumerate(out) if l.startswith('Database:'))
    return '\n'.join(out[:at] + query + [''] + out[at:]) + '\n'


def read_pssm(path):
    """Query length, target frequencies and scores (28 NCBIstdaa letters a position) of a
    psiblast -out_pssm file."""
    with open(path) as f:
        t = f.read()
    n = int(re.search(r'numColumns (\d+)', t).group(1))
    f, s = t.index('freqRatios {'), t.index('scores {')
    freqs = [int(m) * 10.0 ** int(e) for m, e in re.findall(r'\{ (-?\d+), 10, (-?\d+) \}', t[f:s])]
    scores = [int(x) for x in re.findall(r'-?\d+', t[s:])]
    return n, freqs[:28 * n], scores[:28 * n]


def write_checkpoint(path, query, freqs):
    """The blastpgp -C checkpoint PSIBlastMatrices.loadCheckpoint reads: big-endian int length,
    the query letters, then length x 20 doubles of residue frequencies, A R N D ... Y V."""
    with open(path, 'wb') as f:
        f.write(struct.pack('>i', len(query)) + query.encode('ascii'))
        for p in range(len(query)):
            for r in 'ARNDCQEGHILKMFPSTWYV':
                f.write(struct.pack('>d', freqs[28 * p + NCBISTDAA.index(r)]))


def psi_matrix(n, scores):
    """The scores as the page's PSI_MATRIX, decoded by PSIBlastMatrices.stringToScores: per
    position one letter for each of - A B C D ... Z U *: z lowest, Z highest, A..Y -1..-25,
    digits 0..9, a..y 10..34."""
    def code(s):
        if s <= -32768:
            return 'z'
        if s >= 32767:
            return 'Z'
        if s < 0:
            return chr(64 - max(s, -25))
        return str(s) if s < 10 else chr(87 + min(s, 34))
    return ''.join(code(scores[28 * p + r]) for p in range(n) for r in range(26))


def read_fasta(path):
    """The sequence of the first entry of a FASTA file."""
    with open(path) as f:
        return ''.join(l.strip() for l in f.read().split('>', 2)[1].splitlines()[1:]).upper()
