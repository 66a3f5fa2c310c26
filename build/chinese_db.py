#!/usr/bin/env python3
"""Builds src/main/assets/chinese/chinese_ime_v1.db and SOURCE-MANIFEST.json from the project's
word lists in data/chinese (chars.txt: "pinyin chars", words.txt: "word pin yin").
Table entries(word, pinyin, t9, score), user_version 2: toneless pinyin with v for ü, t9 the phone
digits of the pinyin (same length), higher score first. Run from the repository root."""
import json, os, sqlite3, sys

T9 = {c: d for d, cs in {'2': 'abc', '3': 'def', '4': 'ghi', '5': 'jkl', '6': 'mno',
                          '7': 'pqrs', '8': 'tuv', '9': 'wxyz'}.items() for c in cs}

def lines(path):
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.strip()
            if line and not line.startswith('#'):
                yield n, line.split()

rows, readings, top = {}, {}, ''
def add(word, pinyin, score):
    rows[(word, pinyin)] = max(score, rows.get((word, pinyin), 0))

for n, parts in lines('data/chinese/chars.txt'):
    if parts[0] == 'top':
        top = parts[1]
        continue
    syllable, chars = parts
    for pos, ch in enumerate(chars):
        rank = top.find(ch)
        bonus = (len(top) - rank) * 12 if rank >= 0 else 0
        add(ch, syllable, max(300, 6000 - 400 * pos) + bonus)
        readings.setdefault(ch, set()).add(syllable)
syllables = {p for (_, p) in rows}
errors = 0
for i, (n, parts) in enumerate(lines('data/chinese/words.txt')):
    word, sylls = parts[0], parts[1:]
    bad = [s for s in sylls if s not in syllables]
    if len(sylls) != len(word) or bad:
        print('words.txt:%d: %s %s' % (n, word, ' '.join(sylls)), file=sys.stderr)
        errors += 1
        continue
    for ch, s in zip(word, sylls):
        if s not in readings.get(ch, ()):
            add(ch, s, 300)  # a reading only seen in words, so single-character lookups find it
    add(word, ''.join(sylls), max(3000, 9000 - 5 * i))
if errors:
    sys.exit('%d bad lines' % errors)

out = 'src/main/assets/chinese/chinese_ime_v1.db'
os.makedirs(os.path.dirname(out), exist_ok=True)
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.execute('CREATE TABLE entries(word TEXT NOT NULL, pinyin TEXT NOT NULL, t9 TEXT NOT NULL, score INTEGER NOT NULL)')
db.executemany('INSERT INTO entries VALUES (?,?,?,?)',
               [(w, p, ''.join(T9[c] for c in p), s) for (w, p), s in sorted(rows.items())])
db.execute('CREATE INDEX entries_pinyin ON entries(pinyin, score DESC)')
db.execute('CREATE INDEX entries_t9 ON entries(t9, score DESC)')
db.execute('CREATE INDEX entries_word ON entries(word)')
db.execute('PRAGMA user_version = 2')
db.commit()
db.execute('VACUUM')
db.close()
words = sum(1 for (w, _) in rows if len(w) > 1)
with open('src/main/assets/chinese/SOURCE-MANIFEST.json', 'w', encoding='utf-8') as f:
    json.dump({'source': 'Word lists written by the project (data/chinese), built by build/chinese_db.py',
               'counts': {'unique_entries': len(rows), 'characters': len(rows) - words, 'words': words}},
              f, ensure_ascii=False, indent=1)
    f.write('\n')
print('%d entries (%d words)' % (len(rows), words))
