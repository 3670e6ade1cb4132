"""Reads the types of .NET assemblies with Debian's monodis, for the stand-ins of the .NET
analysis tools."""
import re
import subprocess


def monodis(option, assembly):
    result = subprocess.run(["monodis", option, assembly], capture_output=True, text=True)
    if result.returncode != 0:
        raise ValueError("monodis cannot read %s: %s" % (assembly, result.stderr.strip()))
    return result.stdout.splitlines()


def read_types(assembly):
    """Each type's full name (a nested type's joined to its outer types' with dots) to its method
    names and the chain of names from its outermost type down to it."""
    rows = []
    for line in monodis("--typedef", assembly):
        match = re.match(r"\d+: (.+?) \(flist=\d+, mlist=(\d+)", line)
        if match:
            rows.append((int(match.group(2)), match.group(1)))
    methods = {}
    for line in monodis("--method", assembly):
        match = re.match(r"(\d+): (.*?) \(", line)
        if match:
            methods[int(match.group(1))] = re.sub(r"<[^>]*>$", "", match.group(2).split()[-1]).strip("'")
    types = {}
    for index, (first, name) in enumerate(rows):
        # a type's methods run up to the next type's first method
        end = rows[index + 1][0] if index + 1 < len(rows) else max(methods, default=0) + 1
        if name in ("(null)", "<Module>"):
            continue
        chain = []
        for part in name.split("/"):
            chain.append(chain[-1] + "." + part if chain else part)
        types[chain[-1]] = {"methods": [methods[n] for n in range(first, end) if n in methods], "chain": chain}
    return types
