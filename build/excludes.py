#!/usr/bin/env python3
"""Recomputes pom.xml's exclusion list: compiles src/main/java (+ stubs, + generated R) with javac,
drops every file with an error, repeats until what is left compiles; writes the list between the
EXCLUDES-BEGIN/END markers, sorted by path. Run from the project root after `mvn -q generate-sources`.
It prints, for each round, how many files are left and how many of them have errors."""
import os, re, subprocess, sys, tempfile, glob
root = os.getcwd()
cp_file = os.path.join(root, 'target', 'cp.txt')
subprocess.run(['mvn', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file,
                '-Dmdep.includeScope=compile'], check=True)
# The AARs' classes live in target/classes; the app's own classes there may be stale, so they are
# removed below and each round compiles into a temporary folder.
cp = open(cp_file).read().strip() + os.pathsep + os.path.join(root, 'target', 'classes')
srcs = []
for d in ['src/main/java', 'stubs/src/main/java', 'target/generated-sources/r']:
    for dp, _, fs in os.walk(os.path.join(root, d)):
        srcs += [os.path.join(dp, f) for f in fs if f.endswith('.java')]
main_prefix = os.path.join(root, 'src/main/java') + '/'
# Copies kept out of every build (the pom's fixed excludes): neither compiled nor their classes touched.
pom_text = open('pom.xml').read()
fixed = set(re.findall(r'<exclude>([^<]+)</exclude>', pom_text[:pom_text.index('<!-- EXCLUDES-BEGIN -->')]))
srcs = [s for s in srcs if not (s.startswith(main_prefix) and s[len(main_prefix):] in fixed)]
ok = set(srcs)
# Stale app classes in target/classes would satisfy references to excluded files: remove them.
for s in srcs:
    if s.startswith(main_prefix) or '/stubs/' in s:
        rel = s.split('/java/', 1)[1][:-5]
        for c in glob.glob(os.path.join(root, 'target/classes', rel + '.class')) + \
                 glob.glob(os.path.join(root, 'target/classes', rel + '$*.class')):
            os.remove(c)
rnd = 0
while True:
    rnd += 1
    out = tempfile.mkdtemp()
    argf = os.path.join(out, 'files.txt')
    open(argf, 'w').write('\n'.join(sorted(ok)))
    p = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '1000000', '-XDshould-stop.ifNoError=FLOW', '--release', '17',
                        '-encoding', 'UTF-8', '-sourcepath', out + '/none', '-cp', cp, '-d', out,
                        '-J-Xmx6g', '@' + argf], capture_output=True, text=True)
    bad = set(m.group(1) for m in re.finditer(r'^(/\S+\.java):\d+: error:', p.stderr, re.M))
    print(f'round {rnd}: {len(ok)} files, {len(bad)} with errors', flush=True)
    if p.returncode == 0 and not bad:
        break
    if not bad:
        print(p.stderr[-3000:]); sys.exit(1)
    ok -= bad
excl = sorted(s[len(main_prefix):] for s in srcs if s.startswith(main_prefix) and s not in ok)
excl += sorted('stubs:' + s for s in srcs if '/stubs/' in s and s not in ok)
pom = open('pom.xml').read()
a = pom.index('<!-- EXCLUDES-BEGIN -->') + len('<!-- EXCLUDES-BEGIN -->\n')
b = pom.index('<!-- EXCLUDES-END -->')
body = ''.join(f'                                <exclude>{e}</exclude>\n' for e in excl if not e.startswith('stubs:'))
open('pom.xml', 'w').write(pom[:a] + body + pom[b:])
print(f'excluded {len(excl)} files; compiled {len(ok)}')
for e in excl:
    if e.startswith('stubs:'): print('WARNING stub fails:', e)
