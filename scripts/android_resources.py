"""Android build steps that Maven has no plugin for, run by exec-maven-plugin before compiling.

Unpacks each aar that Maven resolved (its jars into target/classes), merges the aars' manifest
entries into the app's manifest, runs Debian's aapt (v1) on the app's and the aars' resources,
checks that the generated ids of the app match src/main/java/.../R.java, and writes the
test_config.properties that Robolectric reads.
usage: android_resources.py <aar classpath file> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
PACKAGE = "com.example.ins_blueread_tools"
TARGET = os.path.abspath("target")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "r")

ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def unpack(aar):
    out = os.path.join(TARGET, "aars", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in filter(os.path.isfile, jars):
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if not name.endswith("module-info.class") and not name.startswith("META-INF/versions/"):
                    z.extract(name, CLASSES)
    # aapt v1 knows <item type="id"/> only, not the <id/> tag of newer aars
    values = os.path.join(out, "res", "values")
    if os.path.isdir(values):
        for f in os.listdir(values):
            path = os.path.join(values, f)
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            fixed = re.sub(r"<id name=", '<item type="id" name=', text)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(fixed)
    return out


def merge_manifests(aar_dirs):
    tree = ET.parse("src/main/AndroidManifest.xml")
    application = tree.getroot().find("application")
    by_name = {e.get("{%s}name" % ANDROID): e for e in application}
    for d in aar_dirs:
        manifest = os.path.join(d, "AndroidManifest.xml")
        if not os.path.isfile(manifest):
            continue
        with open(manifest, encoding="utf-8") as fh:
            text = fh.read().replace("${applicationId}", PACKAGE)
        lib_app = ET.fromstring(text).find("application")
        for child in [] if lib_app is None else list(lib_app):
            name = child.get("{%s}name" % ANDROID)
            if name in by_name:
                by_name[name].extend(list(child))
            else:
                by_name[name] = child
                application.append(child)
    merged = os.path.join(TARGET, "AndroidManifest.xml")
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def field_ids(r_java):
    ids = {}
    kind = None
    with open(r_java, encoding="utf-8") as fh:
        for line in fh:
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.search(r"static int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
            if m:
                ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def main(aar_list, framework_res):
    with open(aar_list, encoding="utf-8") as fh:
        aars = [a for a in fh.read().strip().split(os.pathsep) if a.endswith(".aar")]
    aar_dirs = [unpack(a) for a in aars]
    manifest = merge_manifests(aar_dirs)

    res_dirs, packages = ["src/main/res"], []
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
        r_txt = os.path.join(d, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package"))
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", manifest, "-I", framework_res, "-F", apk, "-J", GEN]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)

    generated = os.path.join(GEN, *PACKAGE.split("."), "R.java")
    given = field_ids(os.path.join("src/main/java", *PACKAGE.split("."), "R.java"))
    built = field_ids(generated)
    wrong = [f"{k}.{n}: R.java 0x{v:08x}, aapt 0x{built[(k, n)]:08x}"
             for (k, n), v in given.items() if (k, n) in built and built[(k, n)] != v]
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))
    os.remove(generated)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                 f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
