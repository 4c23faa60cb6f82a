#!/usr/bin/env python3
"""Makes the AndroidX AARs usable by Maven, which puts no AAR on a class path.

Walks the POM tree from pom.xml's direct dependencies (the highest version of each artifact wins),
fetches POMs and artifacts with mvn from a throwaway pom, writes each AAR's classes.jar beside it as
<artifact>-<version>.jar (an empty jar where a module has no artifact), strips <type>aar</type> from
the POMs, unpacks each AAR's manifest, res/ and R.txt under target/aars, and writes the chosen
versions into pom.xml's dependencyManagement between the MANAGED markers.
"""
import os, re, subprocess, sys, zipfile, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"
OUT = os.path.join(ROOT, "target", "aars")


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.{ext}")


def vkey(v):
    return [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]


def fetch(coords, ext):
    """One mvn run that fetches the given artifacts with no transitive dependencies."""
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v in coords)
    os.makedirs(os.path.join(ROOT, "target", "fetch"), exist_ok=True)
    pom = os.path.join(ROOT, "target", "fetch", "pom.xml")
    with open(pom, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                f'<groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>'
                f'<dependencies>{deps}</dependencies></project>')
    subprocess.run(["mvn", "-B", "-q", "-f", pom, "dependency:resolve", "-Dsilent=true"],
                   stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def read_pom(g, a, v):
    """Packaging and dependency list (g, a, version, scope) of one POM, parents' properties included."""
    props, mgmt, packaging = {"project.version": v, "project.groupId": g, "pom.version": v}, {}, "jar"
    chain, cur = [], (g, a, v)
    while cur and os.path.exists(path(*cur, "pom")):
        root = ET.parse(path(*cur, "pom")).getroot()
        chain.append(root)
        parent = root.find(NS + "parent")
        cur = (parent.findtext(NS + "groupId"), parent.findtext(NS + "artifactId"),
               parent.findtext(NS + "version")) if parent is not None else None
    if not chain:
        return None, []
    for root in reversed(chain):
        for p in root.find(NS + "properties") or []:
            props[p.tag[len(NS):]] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    for root in reversed(chain):
        for d in root.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
            mgmt[(sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId")))] = sub(d.findtext(NS + "version"))
    packaging = chain[0].findtext(NS + "packaging") or "jar"
    deps = []
    for d in chain[0].findall(f"{NS}dependencies/{NS}dependency"):
        dg, da = sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId"))
        dv = sub(d.findtext(NS + "version")) or mgmt.get((dg, da), "")
        scope = d.findtext(NS + "scope") or "compile"
        if scope in ("test", "provided", "system") or d.findtext(NS + "optional") == "true" or "$" in dv or not dv:
            continue
        deps.append((dg, da, dv.strip("[]()").split(",")[0], scope))
    return packaging, deps


def main():
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    head = re.sub(r"<dependencyManagement>.*?</dependencyManagement>", "", pom, flags=re.S)
    chosen, packaging = {}, {}
    todo = []
    for m in re.finditer(r"<dependency>(.*?)</dependency>", head, re.S):
        t = lambda n: (re.search(f"<{n}>(.*?)</{n}>", m.group(1)) or [None, None])[1]
        v = t("version").replace("${kotlin.version}", "2.2.21").replace("${compose.version}", "1.9.4").replace("${hilt.version}", "2.57.2")
        if t("scope") != "provided":
            todo.append((t("groupId"), t("artifactId"), v))
    while todo:
        level = []
        for g, a, v in todo:
            if not v[:1].isdigit():
                continue
            if (g, a) not in chosen or vkey(v) > vkey(chosen[(g, a)]):
                chosen[(g, a)] = v
                level.append((g, a, v))
        missing = [c for c in level if not os.path.exists(path(*c, "pom"))]
        if missing:
            fetch(missing, "pom")
        todo = []
        for g, a, v in level:
            packaging[(g, a)], deps = read_pom(g, a, v)
            todo += [(dg, da, dv) for dg, da, dv, _ in deps]
        print(f"level: {len(level)} artifacts", file=sys.stderr)
    aars = [(g, a, v) for (g, a), v in chosen.items() if packaging.get((g, a)) == "aar"]
    want = [c for c in aars if not os.path.exists(path(*c, "aar"))]
    if want:
        fetch(want, "aar")
    jars = [(g, a, v) for (g, a), v in chosen.items() if packaging.get((g, a)) not in ("aar", "pom")]
    want = [c for c in jars if not os.path.exists(path(*c, "jar"))]
    if want:
        fetch(want, "jar")
    os.makedirs(OUT, exist_ok=True)
    for (g, a), v in chosen.items():
        jar, aar = path(g, a, v, "jar"), path(g, a, v, "aar")
        if os.path.exists(aar):
            with zipfile.ZipFile(aar) as z:
                names = z.namelist()
                if not os.path.exists(jar):
                    with open(jar, "wb") as f:
                        f.write(z.read("classes.jar") if "classes.jar" in names else empty_jar())
                dest = os.path.join(OUT, f"{g}_{a}")
                if not os.path.exists(dest):
                    z.extractall(dest, [n for n in names if n.startswith(("res/", "assets/"))
                                        or n in ("AndroidManifest.xml", "R.txt")])
        elif not os.path.exists(jar) and os.path.exists(path(g, a, v, "pom")):
            with open(jar, "wb") as f:
                f.write(empty_jar())
        if os.path.exists(path(g, a, v, "pom")):
            text = open(path(g, a, v, "pom")).read()
            if "<type>aar</type>" in text:
                open(path(g, a, v, "pom"), "w").write(text.replace("<type>aar</type>", ""))
    pinned = re.sub(r"<!--MANAGED-->.*?<!--/MANAGED-->", "", pom, flags=re.S).split("<dependencyManagement>")[1].split("</dependencyManagement>")[0]
    managed = "".join(f"\n      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>"
                      for (g, a), v in sorted(chosen.items()) if f"<groupId>{g}</groupId><artifactId>{a}</artifactId>" not in pinned)
    pom = re.sub(r"<!--MANAGED-->.*?<!--/MANAGED-->|<!--MANAGED-->", f"<!--MANAGED-->{managed}\n      <!--/MANAGED-->", pom, flags=re.S)
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(f"{len(chosen)} artifacts, {len(aars)} AARs", file=sys.stderr)


def empty_jar():
    import io
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n")
    return buf.getvalue()


if __name__ == "__main__":
    main()
