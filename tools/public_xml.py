#!/usr/bin/env python3
"""Writes public.xml (and ids.xml) from R.java so that aapt gives every resource that res/ defines
the id that R.java holds. Usage: public_xml.py R.java RES_DIR OUT_VALUES_DIR"""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res_dir, out_dir = sys.argv[1:4]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(0x7f[0-9a-fA-F]{6});", line)
    if m and kind:
        ids.setdefault(kind, {})[m.group(1)] = m.group(2)

defined = {}
value_tags = {"string": "string", "string-array": "array", "array": "array", "integer-array": "array",
              "style": "style", "attr": "attr"}
for folder in sorted(os.listdir(res_dir)):
    base = folder.split("-")[0]
    path = os.path.join(res_dir, folder)
    for f in sorted(os.listdir(path)):
        if base == "values":
            for el in ET.parse(os.path.join(path, f)).getroot():
                t = el.get("type") if el.tag == "item" else value_tags.get(el.tag)
                if t and el.get("name"):
                    defined.setdefault(t, set()).add(el.get("name"))
        else:
            defined.setdefault(base, set()).add(f.split(".")[0])

with open(os.path.join(out_dir, "ids.xml"), "w") as out:
    out.write("<resources>\n")
    for name in sorted(ids.get("id", {})):
        out.write('  <item type="id" name="%s"/>\n' % name)
    out.write("</resources>\n")
with open(os.path.join(out_dir, "public.xml"), "w") as out:
    out.write("<resources>\n")
    for kind, names in sorted(ids.items()):
        for name, value in sorted(names.items()):
            if kind == "id" or name in defined.get(kind, ()):
                out.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, name, value))
    out.write("</resources>\n")
