#!/usr/bin/env python3
"""Makes the server stand-in's sample books: books.json, books/<guid>.fddt, covers/<guid>.jpg.

Each .fddt is an SQLite file as the app reads it: book, pagelist, media (typeid 1 a page picture,
2 an MP3 clip) and event (hot areas "squarex,y,w,h" in stage pixels). Needs ImageMagick's convert
and lame. Run from this folder: python3 make_samples.py
"""
import json
import math
import os
import sqlite3
import struct
import subprocess
import tempfile
import wave

BOOKS = [
    # guid, title, info, author, stage, coin, typeid, page colours
    ("b1a2c3d4e5f60001", "小熊过河", "一只小熊学会过河的故事，四页，第一页点熊可听声音。", "海风", "800x1280", 0, 1,
     ["#E57373", "#64B5F6", "#81C784", "#FFB74D"]),
    ("b1a2c3d4e5f60002", "星空认读", "认识夜空里的星座，三页横版。", "海风", "1280x800", 0, 1,
     ["#7986CB", "#4DB6AC", "#BA68C8"]),
    ("b1a2c3d4e5f60003", "恐龙百科", "会员收费书：恐龙的种类和生活，三页。", "云帆", "800x1280", 5, 2,
     ["#A1887F", "#90A4AE", "#DCE775"]),
]
HOT_AREA = "square200,300,400,400"   # on page 1 of every book
CLIP_LIBID = 900


def picture(path, size, colour, text):
    subprocess.run(["convert", "-size", size, "xc:" + colour, "-gravity", "center", "-pointsize",
                    str(int(size.split("x")[1]) // 2), "-fill", "white", "-annotate", "0", text,
                    "-quality", "80", path], check=True)


def clip(path):
    """Half a second of a 440 Hz tone, as MP3."""
    with tempfile.TemporaryDirectory() as tmp:
        wav = os.path.join(tmp, "tone.wav")
        with wave.open(wav, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(22050)
            w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / 22050)))
                                   for i in range(11025)))
        subprocess.run(["lame", "--quiet", "-b", "32", wav, path], check=True)


def main():
    os.makedirs("books", exist_ok=True)
    os.makedirs("covers", exist_ok=True)
    with tempfile.TemporaryDirectory() as tmp:
        mp3 = os.path.join(tmp, "clip.mp3")
        clip(mp3)
        sound = open(mp3, "rb").read()
        catalogue = []
        for number, (guid, title, info, author, stage, coin, typeid, colours) in enumerate(BOOKS, 1):
            w, h = (int(v) for v in stage.split("x"))
            small = "%dx%d" % (w // 4, h // 4)
            picture(os.path.join("covers", guid + ".jpg"), "110x150", colours[0], "B%d" % number)
            path = os.path.join("books", guid + ".fddt")
            if os.path.exists(path):
                os.remove(path)
            db = sqlite3.connect(path)
            db.executescript("""
                create table book(book_guid text, bookname text, stage text, pagecount integer, bsn text, ver text, author text);
                create table pagelist(pgid integer primary key, pagenum integer, pagename text, bgmid integer, libid integer, pic text);
                create table media(mtid integer primary key, msgdata blob, libid integer, typeid integer, msgtext text);
                create table event(evid integer primary key, pgid integer, libid integer, hotarea text);""")
            db.execute("insert into book values(?,?,?,?,?,?,?)", (guid, title, stage, len(colours), "BSN-" + guid[-4:], "1", author))
            for n, colour in enumerate(colours, 1):
                page = os.path.join(tmp, "page.jpg")
                picture(page, small, colour, str(n))
                libid = 100 + n
                db.execute("insert into pagelist values(?,?,?,?,?,?)", (n, n, "第%d页" % n, 0, libid, str(libid)))
                db.execute("insert into media values(?,?,?,?,?)", (n, open(page, "rb").read(), libid, 1, "page %d" % n))
            db.execute("insert into media values(?,?,?,?,?)", (len(colours) + 1, sound, CLIP_LIBID, 2, "clip"))
            db.execute("insert into event values(?,?,?,?)", (1, 1, CLIP_LIBID, HOT_AREA))
            db.commit()
            db.close()
            catalogue.append({"book_guid": guid, "prodname": title, "info": info, "author": author,
                              "stage": stage, "coin": coin, "typeid": typeid})
    with open("books.json", "w", encoding="utf-8") as f:
        json.dump(catalogue, f, ensure_ascii=False, indent=1)


if __name__ == "__main__":
    main()
