#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): what the Android Gradle plugin
would do for this app, done with Debian's aapt v1.

- unpacks the AARs that maven-dependency-plugin copied to target/aars (and target/test-aars) and
  puts their classes.jar and libs/*.jar contents into target/classes (target/test-classes);
- links the app's res with every AAR's res into target/resources.ap_, against the android-all 14
  jar, keeping the numbers of the committed R.java (a generated values/public.xml pins them);
- writes one R class per library package, with that AAR's own symbols and their final ids;
- writes com/android/tools/test_config.properties, which tells Robolectric where the manifest and
  the linked resources are.

Usage: python3 build/android_res.py TARGET_DIR
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from xml.sax.saxutils import escape

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(TARGET)
APP_PACKAGE = "com.example.noise_library"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/com/example/noise_library/R.java")


def unpack_aars(aar_dir, classes_dir, skip=()):
    """Unzips each AAR under target/aar/NAME and its jars into classes_dir; returns the folders."""
    unpacked = []
    if not os.path.isdir(aar_dir):
        return unpacked
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar") or name in skip:
            continue
        out = os.path.join(TARGET, "aar", name[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            aar.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as classes:
                    classes.extractall(classes_dir)
        unpacked.append(out)
    return unpacked


def read_values(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def patch_library_res(src, dst, macros):
    """Copies an AAR's res to dst, rewritten into forms that aapt v1 accepts."""
    shutil.copytree(src, dst)
    for folder, _, files in os.walk(dst):
        for file in files:
            if not file.endswith(".xml"):
                continue
            path = os.path.join(folder, file)
            text = read_values(path)
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if os.path.basename(folder).startswith("values"):
                new = re.sub(r"<macro\b[^>]*>.*?</macro>\s*", "", new, flags=re.S)
                new = re.sub(r"<id\s+name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', new)
                new = re.sub(r"<id\s+name=(\"[^\"]+\")\s*>\s*</id>", r'<item type="id" name=\1/>', new)
                new = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:[^\"]+\")", r"<attr \1", new)
                new = re.sub(r"(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", new)
                new = re.sub(r"<dimen\s+name=(\"[^\"]+\")>([^<]*%)</dimen>",
                             r'<item type="dimen" format="fraction" name=\1>\2</item>', new)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


def committed_symbols():
    """(type, name, id) of every resource in the committed R.java."""
    symbols, kind = [], None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r"\s*public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m:
            symbols.append((kind, m.group(1), m.group(2)))
    return symbols


def defined_resources(res):
    """{(type, name with dots as underscores): name} of what the app's res folder defines."""
    found = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for file in os.listdir(os.path.join(res, folder)):
            if kind != "values":
                name = file.split(".")[0]
                found[(kind, name)] = name
                continue
            text = read_values(os.path.join(res, folder, file))
            for tag, attrs in re.findall(r"<(\w+)((?:\s+\w+=\"[^\"]*\")+)\s*/?>", text):
                name = re.search(r"\bname=\"([^\"]+)\"", attrs)
                typ = re.search(r"\btype=\"([^\"]+)\"", attrs)
                kind2 = typ.group(1) if tag == "item" and typ else tag
                if name and kind2 not in ("resources", "attr", "item"):
                    found[(kind2, name.group(1).replace(".", "_"))] = name.group(1)
    return found


def write_public_xml(res, referenced_ids):
    """Pins the committed R.java's ids for the resources that res defines."""
    defined = defined_resources(res)
    lines, ids = [], set(referenced_ids)
    for kind, name, number in committed_symbols():
        if kind == "id":
            ids.add(name)
            lines.append(f'    <public type="id" name="{name}" id="{number}"/>')
        elif (kind, name) in defined:
            lines.append(f'    <public type="{kind}" name="{defined[(kind, name)]}" id="{number}"/>')
    declared = [f'    <item type="id" name="{escape(i)}"/>' for i in sorted(ids)]
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "\n".join(declared + lines) + "\n</resources>\n")


def ids_referenced(res_dirs):
    ids = set()
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for file in files:
                if file.endswith(".xml"):
                    ids.update(re.findall(r"\"@id/([A-Za-z0-9_]+)\"", read_values(os.path.join(folder, file))))
    return ids


def read_r_txt(path):
    """{(type, name): (java type, value)} from an aapt R.txt."""
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_library_r(aar, final, out_root):
    r_txt = os.path.join(aar, "R.txt")
    manifest = os.path.join(aar, "AndroidManifest.xml")
    if not os.path.isfile(r_txt) or not os.path.isfile(manifest):
        return
    package = re.search(r"package=\"([^\"]+)\"", read_values(manifest)).group(1)
    by_type = {}
    for (kind, name) in read_r_txt(r_txt):
        if (kind, name) in final:
            java_type, value = final[(kind, name)]
            if java_type == "int[]":
                value = "new int[] " + value
            by_type.setdefault(kind, []).append(f"        public static final {java_type} {name} = {value};")
    if not by_type:
        return
    folder = os.path.join(out_root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    body = "".join(f"    public static final class {kind} {{\n" + "\n".join(lines) + "\n    }\n"
                   for kind, lines in sorted(by_type.items()))
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\n/** Generated by build/android_res.py. */\n"
                f"public final class R {{\n{body}}}\n")


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = unpack_aars(os.path.join(TARGET, "aars"), classes)
    runtime = set(os.listdir(os.path.join(TARGET, "aars")))
    unpack_aars(os.path.join(TARGET, "test-aars"), test_classes, skip=runtime)

    macros = {}
    for aar in main_aars:
        for folder, _, files in os.walk(os.path.join(aar, "res")):
            for file in files:
                if file.endswith(".xml") and os.path.basename(folder).startswith("values"):
                    for name, value in re.findall(r"<macro\s+name=\"([^\"]+)\">(.*?)</macro>",
                                                  read_values(os.path.join(folder, file)), re.S):
                        macros[name] = value.strip()

    res_root = os.path.join(TARGET, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    app_res = os.path.join(res_root, "app")
    shutil.copytree(APP_RES, app_res)
    library_res = []
    for aar in main_aars:
        src = os.path.join(aar, "res")
        if os.path.isdir(src) and os.listdir(src):
            dst = os.path.join(res_root, os.path.basename(aar))
            patch_library_res(src, dst, macros)
            library_res.append(dst)
    write_public_xml(app_res, ids_referenced([app_res] + library_res))

    symbols = os.path.join(TARGET, "aapt-r")
    shutil.rmtree(symbols, ignore_errors=True)
    os.makedirs(symbols)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", app_res]
    for res in library_res:
        command += ["-S", res]
    command += ["-I", os.path.join(TARGET, "android-all-link.jar"), "-J", symbols,
                "--output-text-symbols", symbols, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    final = read_r_txt(os.path.join(symbols, "R.txt"))
    r_root = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_root, ignore_errors=True)
    for aar in main_aars:
        write_library_r(aar, final, r_root)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
