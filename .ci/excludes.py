#!/usr/bin/env python3
"""Computes pom.xml's compiler exclude list by fixpoint: compile every first-commit file with the new code in
src/ and stubs/, drop the first-commit files with errors, repeat until the rest compiles.
Usage (from the project root): python3 .ci/excludes.py [--write] [--drop-new]
  stdout: the exclude lines with the first missing symbol of each; --write puts them into pom.xml."""
import os, re, subprocess, sys, glob
ROOT = os.getcwd()
PLAN_DUPS = [
 ('002_norsalor', 'enums/ApiAction.java', '004'), ('002_norsalor', 'workbenchAPI/FactoryAPI.java', '004'),
 ('002_norsalor', 'workbenchAPI/DeployAPI.java', '004'), ('002_norsalor', 'workbenchAPI/DocumentAPI.java', '004'),
 ('002_norsalor', 'workbenchAPI/service/HelpAPIService.java', '004'), ('002_norsalor', 'plugin/PluginClassLoader.java', '004'),
 ('002_norsalor', 'prefs/ClientPreferencesManager.java', '004'), ('002_norsalor', 'parser/json/JSONValueProcessor.java', '004'),
 ('002_norsalor', 'UserWorkspace.java', '004'),
 ('003_bridgegate', 'templateHistory/LocalRevisionHistory.java', '004'), ('003_bridgegate', 'util/RelationUtil.java', '004'),
 ('013_util', 'SoftwareUpgrader.java', '014'),
 ('011_web4', 'web4/security/auth/SessionManager.java', '004'), ('011_web4', 'web4/security/group/mvc/GroupMgrController.java', '004'),
 ('011_web4', 'web4/server/svc/IServerService.java', '004'), ('011_web4', 'web4/server/svc/ServerServiceImpl.java', '004'),
 ('011_web4', 'web4/servlet/WorkbenchServlet.java', '004'), ('011_web4', 'web4/util/AuthSvcDecorator.java', '004'),
 ('011_web4', 'web4/util/PDCDecorator.java', '004'), ('011_web4', 'web4/util/ServicePackUpdatesDecorator.java', '004'),
 ('011_web4', 'web4/support/ServicePack.java', '004'), ('012_web4', 'web4/support/ServicePack.java', '004'),
 ('011_web4', 'web4/security/group/mvc/AccountFormController.java', '012'),
 ('004_norsalor', 'web4/util/APITokenDecorator.java', '012'),
 ('009_updater', 'gui/updater/ExceptionScreen.java', '008'),
]
def first_commit_files():
    out = subprocess.run(['git', 'ls-tree', '-r', '--name-only', subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[0]], capture_output=True, text=True).stdout.split()
    return [f for f in out if f.endswith('.java') and '/src/main/java/' in f]
def dup_reason(f):
    for part, suffix, built in PLAN_DUPS:
        if f.startswith(part + '/') and f.endswith('/' + suffix):
            return 'duplicate: PLAN builds the %s copy' % built
    return None
def main():
    if not os.path.exists('target/cp.txt'):
        subprocess.run(['mvn', '-B', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=target/cp.txt',
                        '-Dmdep.includeScope=test'], check=True)
    cp = open('target/cp.txt').read().strip()
    fc = first_commit_files()
    piece = re.compile(r'/[^/]+\.[^/]+\.java$')
    cand, reasons = [], {}
    for f in fc:
        if piece.search(f): continue
        r = dup_reason(f)
        if r: reasons[f] = r; continue
        if os.path.exists(f): cand.append(f)
    own = [f for f in glob.glob('src/main/java/**/*.java', recursive=True) + glob.glob('stubs/src/main/java/**/*.java', recursive=True)]
    import tempfile
    out = tempfile.mkdtemp(prefix='excl_')
    flist = out + '.files'
    while True:
        subprocess.run(['rm', '-rf', out]); os.makedirs(out)
        with open(flist, 'w') as fh: fh.write('\n'.join(cand + own))
        p = subprocess.run(['javac', '-d', out, '-cp', cp, '-proc:none', '-nowarn', '-Xmaxerrs', '1000000', '-encoding', 'UTF-8', '--release', '17', '@' + flist], capture_output=True, text=True)
        errs = {}
        for block in re.split(r'\n(?=\S+\.java:\d+: error: )', p.stderr):
            m = re.match(r'(\S+\.java):\d+: error: (.*)', block)
            if not m: continue
            path = os.path.relpath(m.group(1), ROOT)
            sym = re.search(r'^\s*symbol:\s*(.*)$', block, re.M)
            loc = re.search(r'^\s*location:\s*(.*)$', block, re.M)
            if path not in errs:
                errs[path] = (m.group(2) + (' ' + sym.group(1) if sym else '') + (' in ' + loc.group(1) if sym and loc else '')).strip()
        bad = [f for f in cand if f in errs]
        ownbad = [f for f in own if f in errs]
        if ownbad:
            print('NEW CODE FAILS (set aside for this run; must be fixed):', file=sys.stderr)
            for f in ownbad: print('  ', f, errs[f], file=sys.stderr)
            with open(out + '.newcode.log', 'w') as fh: fh.write(p.stderr)
            print('  full javac output: ' + out + '.newcode.log', file=sys.stderr)
            for f in ownbad:
                own.remove(f)
                if '--drop-new' in sys.argv: os.remove(f); print('DROPPED from this tree:', f, file=sys.stderr)
                else: reasons[f] = 'NEW CODE in progress: ' + errs[f]
            continue
        if not bad:
            if p.returncode != 0 and not ownbad:
                print(p.stderr[-5000:], file=sys.stderr); sys.exit(3)
            break
        for f in bad:
            reasons[f] = 'lacks: ' + errs[f]
            cand.remove(f)
        print('iteration: excluded', len(bad), 'remaining', len(cand), file=sys.stderr)
    print('in build:', len(cand), 'first-commit files; excluded', len(reasons), '; classes in', out, file=sys.stderr)
    lines = []
    for f in sorted(reasons):
        why = reasons[f].replace('--', '-').replace('<', '(').replace('>', ')')[:150]
        lines.append('            <exclude>%s</exclude> <!-- %s -->' % (f, why))
    if '--write' in sys.argv:
        pom = open('pom.xml').read()
        a = pom.index('<!--EXCLUDES-->') + len('<!--EXCLUDES-->')
        b = pom.index('<!--/EXCLUDES-->')
        pom = pom[:a] + '\n' + '\n'.join(lines) + '\n            ' + pom[b:]
        open('pom.xml', 'w').write(pom)
    else:
        print('\n'.join(lines))
main()
