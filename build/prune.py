#!/usr/bin/env python3
"""Finds the largest set of sources that compiles: builds, lists each file with a compile error in
the excludes file, and builds again until the build passes. Usage:
  build/prune.py EXCLUDES_FILE BUILD_DIR [max_rounds]
Prints the files it added. Files under stubs/ are not excluded (they must compile)."""
import re, subprocess, sys, os
excl, bdir = sys.argv[1], sys.argv[2]
rounds = int(sys.argv[3]) if len(sys.argv) > 3 else 15
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
staged = os.path.join(bdir, 'staged-src') + '/'
src = os.path.join(base, 'src/main/java') + '/'
added = []
for r in range(rounds):
    # stale classes of a file excluded since would still satisfy references
    subprocess.run(['rm', '-rf', os.path.join(bdir, 'classes'), os.path.join(bdir, 'test-classes')])
    p = subprocess.run(['mvn', '-o', '-q', '-B', 'test-compile', '-Dbdir=' + bdir, '-Dexcludes.file=' + excl],
                       cwd=base, capture_output=True, text=True)
    log = p.stdout + p.stderr
    open(os.path.join(bdir, 'prune-%d.log' % r), 'w').write(log)
    if p.returncode == 0:
        print('build passes after %d round(s); %d file(s) added' % (r + 1, len(added)))
        sys.exit(0)
    bad = set()
    for m in re.finditer(r'(?:e: (?:file://)?|\[ERROR\] )(/[^\s:]+\.(?:kt|java))', log):
        path = m.group(1)
        for root in (staged, src):
            if path.startswith(root):
                bad.add(path[len(root):])
    # Kotlin names Java classes whose supertypes are gone without a file: find their files
    for m in re.finditer(r'class ([\w.]+), unresolved supertypes', log):
        rel = m.group(1).replace('.', '/')
        for ext in ('.java', '.kt'):
            if os.path.exists(os.path.join(src, rel + ext)):
                bad.add(rel + ext)
    stub_errors = [l for l in log.splitlines() if '/stubs/' in l and ('e: ' in l or '[ERROR]' in l)]
    if stub_errors:
        print('\n'.join(stub_errors[:20]))
    if not bad:
        print(log[-3000:])
        print('build fails with no source file to exclude')
        sys.exit(1)
    current = set(l.strip() for l in open(excl) if l.strip())
    new = sorted(bad - current)
    if not new:
        print(log[-3000:]); print('no progress'); sys.exit(1)
    with open(excl, 'a') as f:
        for n in new:
            f.write(n + '\n')
    added += new
    print('round %d: excluded %d more' % (r + 1, len(new)), flush=True)
sys.exit(1)
