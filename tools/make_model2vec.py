#!/usr/bin/env python3
"""Makes the small static embedding model that Advanced Search reads, src/main/assets/model2vec/
(tokenizer.json: an uncased WordPiece vocabulary with [UNK]; embeddings.safetensors: tensor "embeddings",
F32 little-endian, [vocab, dim]), from the project's own words: the song overviews in
src/main/assets/collection_docs/ and the titles of the stand-in catalog.

A word's vector is the tf-idf weighted sum of one random unit vector per song it is written about, plus a
little of a random vector of its own, so the words of the same songs point the same way. It stays small
(a few hundred words, 32 dimensions) and, with its fixed seed, comes out the same on every run.

Run from the project's root: python3 tools/make_model2vec.py
"""
import glob
import json
import math
import os
import random
import re
import struct

DIM = 32
SUFFIXES = ["##s", "##es", "##ed", "##d", "##ing", "##ly"]

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
rng = random.Random(7)


def unit(vector):
    norm = math.sqrt(sum(x * x for x in vector)) or 1.0
    return [x / norm for x in vector]


texts = {}
for path in sorted(glob.glob(os.path.join(root, "src/main/assets/collection_docs/*.txt"))):
    texts[os.path.basename(path)[:-4]] = open(path, encoding="utf-8").read()
for line in open(os.path.join(root, "stubs/data/catalog/catalog.tsv"), encoding="utf-8"):
    if not line.startswith("#"):
        folder, name = line.split("\t")[:2]
        texts[folder] = texts.get(folder, "") + " " + re.sub(r"\[.*?\]", "", name)

words = {folder: re.findall(r"[a-z]+", text.lower()) for folder, text in texts.items()}
vocabulary = sorted({w for ws in words.values() for w in ws})
song_vectors = {folder: unit([rng.gauss(0, 1) for _ in range(DIM)]) for folder in sorted(words)}

tokens = ["[PAD]", "[UNK]"] + SUFFIXES + vocabulary
matrix = [[0.0] * DIM for _ in range(len(SUFFIXES) + 2)]
for w in vocabulary:
    df = sum(1 for ws in words.values() if w in ws)
    idf = math.log(len(words) / df)
    vector = [0.05 * rng.gauss(0, 1) for _ in range(DIM)]
    for folder, ws in sorted(words.items()):
        weight = ws.count(w) / len(ws) * idf * 10
        vector = [v + weight * s for v, s in zip(vector, song_vectors[folder])]
    matrix.append(vector)

out = os.path.join(root, "src/main/assets/model2vec")
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, "tokenizer.json"), "w", encoding="utf-8") as f:
    json.dump({"model": {"type": "WordPiece", "unk_token": "[UNK]", "continuing_subword_prefix": "##",
                         "vocab": {t: i for i, t in enumerate(tokens)}},
               "normalizer": {"type": "BertNormalizer", "lowercase": True, "strip_accents": True}},
              f, indent=0, sort_keys=True)
data = b"".join(struct.pack("<%df" % DIM, *row) for row in matrix)
header = json.dumps({"embeddings": {"dtype": "F32", "shape": [len(tokens), DIM],
                                    "data_offsets": [0, len(data)]}}).encode()
header += b" " * (-len(header) % 8)
with open(os.path.join(out, "embeddings.safetensors"), "wb") as f:
    f.write(struct.pack("<Q", len(header)) + header + data)
print("%d tokens x %d dimensions" % (len(tokens), DIM))
