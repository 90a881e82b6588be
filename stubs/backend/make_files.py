# Generates the backend stub's placeholder files from its data: one solid-colour PNG per subtype icon,
# place photo and resource image (data/img/), and a small MBTiles file of plain tiles around the
# places of city 1 (data/maps/city_1.mbtiles). Run from the project root: python3 stubs/backend/make_files.py
import hashlib, json, math, os, sqlite3, struct, zlib

D = 'stubs/backend/data/'

def png(w, h, rgb):
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	raw = (b'\0' + bytes(rgb) * w) * h
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def write(name, w, h):
	with open(D + 'img/' + name, 'wb') as f:
		f.write(png(w, h, hashlib.md5(name.encode()).digest()[:3]))

load = lambda n: json.load(open(D + n, encoding='utf-8'))
os.makedirs(D + 'img', exist_ok=True)
os.makedirs(D + 'maps', exist_ok=True)
for s in load('subtypes.json'):
	write(s['icon'], 32, 32)
places = load('places.json')
for p in places:
	for i in p['images']:
		write(i, 160, 120)
for r in load('resources.json').get('IMAGES', []):
	write(r['url'], 120, 40)
for r in load('resources.json').get('two_states_images', []):
	write(r['url_checked'], 40, 20)
	write(r['url_unchecked'], 40, 20)

city = 1
pts = [(p['lat'], p['lon']) for p in places if p['city'] == city]
bounds = (min(p[1] for p in pts), min(p[0] for p in pts), max(p[1] for p in pts), max(p[0] for p in pts))
path = D + 'maps/city_%d.mbtiles' % city
if os.path.exists(path):
	os.remove(path)
db = sqlite3.connect(path)
db.execute('PRAGMA page_size=512')
db.execute('CREATE TABLE metadata (name TEXT, value TEXT)')
db.execute('CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)')
db.execute('CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)')
meta = {'name': 'city_%d' % city, 'format': 'png', 'type': 'baselayer', 'version': '1', 'minzoom': '13',
	'maxzoom': '15', 'bounds': ','.join(map(str, bounds)), 'description': 'plain placeholder tiles'}
db.executemany('INSERT INTO metadata VALUES (?, ?)', meta.items())
tile = png(256, 256, (230, 228, 220))
for z in range(13, 16):
	n = 2 ** z
	xy = lambda lat, lon: (int((lon + 180) / 360 * n), int((1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n))
	(x0, y0), (x1, y1) = xy(bounds[3], bounds[0]), xy(bounds[1], bounds[2])
	for x in range(x0, x1 + 1):
		for y in range(y0, y1 + 1):
			db.execute('INSERT INTO tiles VALUES (?, ?, ?, ?)', (z, x, n - 1 - y, tile))
db.commit()
db.execute('VACUUM')
db.close()
