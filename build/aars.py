#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to <target>/aars onto the class path and makes R with aapt.

Maven puts no AAR on a class path: each AAR's classes.jar (and libs/*.jar) is unzipped into
<target>/classes, its res/ and manifest package are handed to aapt, which writes R for the app
and every library package into <target>/generated-sources/r and the resources (and the asset
busybox) into <target>/app.ap_. Robolectric finds that file through com/android/tools/test_config.properties.
usage: aars.py <target dir> <src/main dir>
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def main(target, main_dir):
    classes = os.path.join(target, 'classes')
    gen = os.path.join(target, 'generated-sources', 'r')
    res_root = os.path.join(target, 'aar-res')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(gen, exist_ok=True)
    # classes that stubs/ replaces stay out, so the compiled stand-in is the only copy
    stubs = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), 'stubs')
    replaced = {os.path.relpath(os.path.join(d, f), stubs)[:-5] for d, _, fs in os.walk(stubs) for f in fs if f.endswith('.java')}
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF/')
                                           and re.sub(r'(\$.*)?\.class$', '', n) not in replaced])
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res:
                dest = os.path.join(res_root, name)
                z.extractall(dest, res)
                res_dirs.append(os.path.join(dest, 'res'))
                manifest = z.read('AndroidManifest.xml').decode('utf-8')
                packages.append(re.search(r'package\s*=\s*"([^"]+)"', manifest).group(1))
    apk = os.path.join(target, 'app.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen,
           '-M', os.path.join(main_dir, 'AndroidManifest.xml'), '-S', os.path.join(main_dir, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    if packages:
        cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    # the asset busybox that Console installs: this machine's (Debian's busybox-static), never committed
    assets = os.path.join(target, 'assets')
    os.makedirs(assets, exist_ok=True)
    shutil.copy('/bin/busybox', os.path.join(assets, 'busybox'))
    cmd += ['-A', assets, '-I', FRAMEWORK, '-F', apk]
    subprocess.run(cmd, check=True)
    config = os.path.join(classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.abspath(apk))


if __name__ == '__main__':
    main(*sys.argv[1:3])
