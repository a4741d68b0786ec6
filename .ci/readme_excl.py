#!/usr/bin/env python3
# Run from the project root after .ci/excludes.py --write.
# Regenerates README's list of first-commit files out of the build from pom.xml's exclude comments.
import re
pom = open('pom.xml').read()
rows = re.findall(r'<exclude>([^<]+)</exclude> <!-- (.*?) -->', pom)
lines = ['<!--OUT-->', '', '| file | why it is out |', '|---|---|']
for path, why in rows:
    short = path.replace('/src/main/java/com/norsalor/', ' ').replace('/src/main/java/', ' ')
    lines.append('| `%s` | %s |' % (short, why.replace('|', '/')))
lines += ['', '<!--/OUT-->']
s = open('README.md').read()
if '<!--OUT-->' in s:
    a = s.index('<!--OUT-->'); b = s.index('<!--/OUT-->') + len('<!--/OUT-->')
    s = s[:a] + '\n'.join(lines) + s[b:]
else:
    s = s.rstrip('\n') + '\n\n' + '\n'.join(lines) + '\n'
open('README.md', 'w').write(s)
print(len(rows), 'rows')
