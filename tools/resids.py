"""Keeps the resource ids that aapt gives equal to the committed R.java.

  python3 tools/resids.py pin          writes src/main/res/values/public.xml: every resource
                                       that src/main/res defines, pinned to its id in R.java
  python3 tools/resids.py check AP     fails unless every resource packaged in AP has the id
                                       that R.java gives it
"""
import os
import re
import subprocess
import sys
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/example/ch563/R.java')
TAGS = {'string': 'string', 'string-array': 'array', 'array': 'array', 'style': 'style',
        'dimen': 'dimen', 'color': 'color'}


def r_ids():
    ids = {}
    for kind, body in re.findall(r'static final class (\w+) \{(.*?)\}', open(R_JAVA).read(), re.S):
        for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+)', body):
            ids[(kind, name)] = value
    return ids


def defined():
    found = set()
    for folder in os.listdir(RES):
        kind = folder.split('-')[0]
        for file in os.listdir(os.path.join(RES, folder)):
            if kind != 'values':
                found.add((kind, os.path.splitext(file.split('.')[0])[0]))
            elif file != 'public.xml':
                for item in ET.parse(os.path.join(RES, folder, file)).getroot():
                    kind_of = item.get('type') if item.tag == 'item' else TAGS.get(item.tag)
                    if kind_of:
                        found.add((kind_of, item.get('name')))
    return found


def pin():
    ids = r_ids()
    missing = sorted(d for d in defined() if d not in ids)
    if missing:
        sys.exit('not in R.java: %s' % missing)
    lines = ['    <public type="%s" name="%s" id="%s" />' % (k, n, ids[(k, n)])
             for k, n in sorted(defined(), key=lambda d: ids[d])]
    with open(os.path.join(RES, 'values/public.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def check(ap):
    ids = r_ids()
    dump = subprocess.run(['aapt', 'dump', 'resources', ap], capture_output=True, text=True,
                          check=True).stdout
    wrong = ['%s/%s is %s, R.java says %s' % (k, n, v, ids.get((k, n)))
             for v, k, n in re.findall(r'resource (0x[0-9a-f]+) [\w.]+:(\w+)/(\w+):', dump)
             if ids.get((k, n)) != v]
    if wrong:
        sys.exit('resource ids differ from R.java (run: python3 tools/resids.py pin):\n'
                 + '\n'.join(sorted(set(wrong))))


if __name__ == '__main__':
    pin() if sys.argv[1] == 'pin' else check(sys.argv[2])
