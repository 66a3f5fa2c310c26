#!/usr/bin/env python3
"""Builds OUT_DIR/chinese_ime_v1.db and SOURCE-MANIFEST.json from Debian's rime-data-pinyin-simp
(/usr/share/rime-data/pinyin_simp.dict.yaml: "word<TAB>pin yin<TAB>weight" after the "..." line).
Table entries(word, pinyin, t9, score), user_version 2: toneless pinyin with v for ü, t9 the phone
digits of the pinyin (same length), the weight as score, higher first.
Usage: build/chinese_db.py OUT_DIR"""
import json, os, sqlite3, sys

SOURCE = '/usr/share/rime-data/pinyin_simp.dict.yaml'
T9 = {c: d for d, cs in {'2': 'abc', '3': 'def', '4': 'ghi', '5': 'jkl', '6': 'mno',
                          '7': 'pqrs', '8': 'tuv', '9': 'wxyz'}.items() for c in cs}

rows = {}
with open(SOURCE, encoding='utf-8') as f:
    for line in f:
        if line.rstrip('\n') == '...':
            break
    for line in f:
        parts = line.rstrip('\n').split('\t')
        if len(parts) == 3:
            rows[(parts[0], parts[1].replace(' ', ''))] = int(parts[2])

out_dir = sys.argv[1]
out = os.path.join(out_dir, 'chinese_ime_v1.db')
os.makedirs(out_dir, exist_ok=True)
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
with open(os.path.join(out_dir, 'SOURCE-MANIFEST.json'), 'w', encoding='utf-8') as f:
    json.dump({'source': 'Rime Simplified Pinyin (Debian rime-data-pinyin-simp, pinyin_simp.dict.yaml), built by build/chinese_db.py',
               'counts': {'unique_entries': len(rows), 'characters': len(rows) - words, 'words': words}},
              f, ensure_ascii=False, indent=1)
    f.write('\n')
print('%d entries (%d words)' % (len(rows), words))
