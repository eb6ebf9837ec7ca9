#!/usr/bin/env python3
"""Copy a bundle jar with one main-manifest header replaced (or added); drops signature files and per-entry digests.
usage: set_header.py IN.jar OUT.jar Header 'new value'"""
import sys, zipfile, re
src, dst, name, value = sys.argv[1:5]
zin = zipfile.ZipFile(src)
mf = zin.read('META-INF/MANIFEST.MF').decode().replace('\r\n', '\n')
main = re.sub(r'\n ', '', mf.split('\n\n')[0])  # main section, unfolded
lines = [l for l in main.split('\n') if l and not l.lower().startswith(name.lower() + ':')]
lines.append(name + ': ' + value)
def fold(line):
    b = line.encode(); res = []; first = True
    while b:
        n = 70 if first else 69; res.append((b'' if first else b' ') + b[:n]); b = b[n:]; first = False
    return b'\r\n'.join(res)
out = b'\r\n'.join(fold(l) for l in lines) + b'\r\n\r\n'
with zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as z:
    z.writestr('META-INF/MANIFEST.MF', out)
    for i in zin.infolist():
        if i.filename == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', i.filename): continue
        z.writestr(i, zin.read(i.filename))
