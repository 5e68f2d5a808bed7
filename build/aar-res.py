#!/usr/bin/env python3
"""Unpacks the res/ of each AAR given into OUT/<name>/res for Debian's aapt, which reads only
what the platform it ships (API 29) knows: macros are inlined, folders for newer API levels and
attributes that platform lacks are dropped
(a styleable's entry for one becomes a local attribute of the same R field name). Writes OUT/args.txt: the -S folders and the
--extra-packages (each library's package) that give each library its own R.
usage: aar-res.py OUT AAR..."""
import os, re, shutil, sys, zipfile

API = 29
out, aars = sys.argv[1], sys.argv[2:]
shutil.rmtree(out, ignore_errors=True)
dirs, packages, macros = [], [], {}
for aar in sorted(aars):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        files = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not files:
            continue
        packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
        for n in files:
            v = re.search(r'-v(\d+)(/|-)', n.split('/')[1] + '/')
            if v and int(v.group(1)) > API:
                continue
            path = os.path.join(out, name, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(z.read(n))
        dirs.append(os.path.join(out, name, 'res'))
MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
texts = {}
for d in dirs:
    for root, _, names in os.walk(d):
        for n in names:
            if n.endswith('.xml'):
                p = os.path.join(root, n)
                texts[p] = open(p, encoding='utf-8').read()
                for m in MACRO.finditer(texts[p]):
                    macros[m.group(1)] = m.group(2).strip()
NEW_ATTRS = r'android:(lStar)'
for p, t in texts.items():
    t = MACRO.sub('', t)
    while '@macro/' in t:
        t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    # a local stand-in keeps the library's R field (styleable_android_NAME); it is never set
    t = re.sub(r'<attr name="android:(%s)"[^>]*/>' % NEW_ATTRS[8:], r'<attr format="float" name="android_\1"/>', t)
    t = re.sub(r'\s*<item name="%s">[^<]*</item>' % NEW_ATTRS, '', t)
    t = re.sub(r'\s%s="[^"]*"' % NEW_ATTRS, '', t)
    t = re.sub(r'<dimen name="(\w+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    with open(p, 'w', encoding='utf-8') as f:
        f.write(t)
# aapt takes an id used before the layout that makes it only when it is declared
for d in dirs:
    ids = set()
    for p, t in sorted(texts.items(), key=lambda e: '/values' in e[0]):
        if p.startswith(d + '/layout'):
            ids.update(re.findall(r'@\+id/(\w+)', t))
        elif p.startswith(d + '/values'):
            ids.difference_update(re.findall(r'<item name="(\w+)" type="id"', t))
    if ids:
        with open(os.path.join(d, 'values', 'aar_ids.xml'), 'w') as f:
            f.write('<resources>%s</resources>\n' % ''.join('<item type="id" name="%s"/>' % i for i in sorted(ids)))
with open(os.path.join(out, 'args.txt'), 'w') as f:
    f.write(''.join(' -S ' + d for d in dirs) + ' --extra-packages ' + ':'.join(packages))
