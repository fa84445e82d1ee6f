#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (argument: the build directory).

Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied into
target/aars/main and target/aars/test, puts their classes into target/classes, or
target/test-aar-classes for the tests' own, makes R.java for the app and every library package
and the resources apk with Debian's aapt, and writes the test config that Robolectric reads in its binary resource mode.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.android.alexzwh.filedownloaddemo'

target = os.path.abspath(sys.argv[1])
project = os.path.dirname(target)
manifest = os.path.join(project, 'src/main/AndroidManifest.xml')
resource_apk = os.path.join(target, 'resources.ap_')


def unpack_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        z.extractall(into, [n for n in z.namelist() if not n.startswith('META-INF/')])


res_dirs, packages = [], []
for scope, classes in (('main', 'classes'), ('test', 'test-aar-classes')):
    for aar in sorted(glob.glob(os.path.join(target, 'aars', scope, '*.aar'))):
        name = os.path.basename(aar)
        if scope == 'test' and os.path.exists(os.path.join(target, 'aars', 'main', name)):
            continue
        unpacked = os.path.join(target, 'aars', 'unpacked', name[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked)
        for jar in glob.glob(os.path.join(unpacked, 'classes.jar')) + glob.glob(os.path.join(unpacked, 'libs', '*.jar')):
            unpack_classes(jar, os.path.join(target, classes))
        if scope != 'main':
            continue
        with open(os.path.join(unpacked, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        res = os.path.join(unpacked, 'res')
        if os.path.isdir(res):
            # aapt v1 does not know the aapt2 form <id name="x"/>.
            for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
                with open(values, encoding='utf-8') as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(values, 'w', encoding='utf-8') as f:
                        f.write(fixed)
            res_dirs.append(res)

r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(project, 'src/main/res')]
for res in res_dirs:
    command += ['-S', res]
command += ['-I', FRAMEWORK_RES, '-J', r_dir, '--extra-packages', ':'.join(sorted(set(packages))),
            '-F', resource_apk]
subprocess.run(command, check=True)

config_dir = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write(f'android_merged_manifest={manifest}\n'
            f'android_resource_apk={resource_apk}\n'
            f'android_merged_assets={os.path.join(project, "src/main/assets")}\n'
            f'android_custom_package={PACKAGE}\n')
