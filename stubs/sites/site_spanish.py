# Stand-in for tumangaonline.com and img1.tumangaonline.com (not the real site), the JSON API of the Spanish source
# (com.quavilia.spanish): every answer is rendered per request from CATALOGUE['es']; manga id n is the catalogue's
# n-th title, its chapter k has the id 100 n + k. Values that the app reads with getString are JSON strings.
#   /api/v1/mangas?generos=[<genre ids>]&nameSearch=<text>&searchBy=nombre|autor&sortedBy=nombre|puntuacion|numVisto
#       &sortDir=asc|desc&page=<n>        the paginated list (last_page, data), five titles a page
#   /api/v1/mangas/<id>/capitulos?page=<n>   the chapter list, newest first, three a page
#   /api/v1/capitulos/<chapter id>           a chapter's page images (imagenes: a JSON array as a string)
#   img1: /covers/<slug>.png, /subidas/<id>/<k>.00/<scan>/<nnn>.png   made on request
import datetime
import json
import re

from server import CATALOGUE, paged, png, reply

HOSTS = ['tumangaonline.com', 'img1.tumangaonline.com']
GENRES = ['Acción', 'Aventura', 'Ciencia ficción', 'Comedia', 'Escolar', 'Fantasía', 'Misterio', 'Romance']  # id = index + 1
DEMOGRAPHICS = ['Shounen', 'Seinen', 'Shoujo', 'Josei']
SORTS = {'nombre': lambda m: m['title'], 'puntuacion': lambda m: m['rating'], 'numVisto': lambda m: m['views']}


def answer(data):
    return reply(200, json.dumps(data, ensure_ascii=False), 'application/json; charset=utf-8')


def entry(n, m):
    return {'id': n, 'nombre': m['title'], 'imageUrl': 'covers/%s.png' % m['slug'], 'puntuacion': '%.1f' % (m['rating'] / 10),
            'demografia': DEMOGRAPHICS[n % 4], 'info': {'sinopsis': m['description'], 'numVisto': str(m['views'])},
            'autores': [{'autor': m['author']}], 'generos': [{'genero': g} for g in m['genres']]}


def mangas(req):
    r = re.fullmatch(r'\[([\d,]*)\]', req.arg('generos'))
    if not r or req.arg('sortedBy') not in SORTS or req.arg('sortDir') not in ('asc', 'desc') \
            or req.arg('searchBy') not in ('nombre', 'autor'):
        return None
    genres = [GENRES[int(g) - 1] for g in r.group(1).split(',') if g and 0 < int(g) <= len(GENRES)]
    text, field = req.arg('nameSearch').strip().lower(), 'title' if req.arg('searchBy') == 'nombre' else 'author'
    items = [(n, m) for n, m in enumerate(CATALOGUE['es'], 1)
             if text in m[field].lower() and all(g in m['genres'] for g in genres)]
    items.sort(key=lambda x: SORTS[req.arg('sortedBy')](x[1]), reverse=req.arg('sortDir') == 'desc')
    n = req.arg('page')
    shown, pages = paged(items, int(n) if n.isdigit() else 1, 5)
    return answer({'current_page': int(n) if n.isdigit() else 1, 'last_page': pages, 'data': [entry(*x) for x in shown]})


def chapters(req, n, m):
    day = datetime.datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S')
    items = [{'id': 100 * n + k, 'nombre': c['title'], 'numCapitulo': '%d.00' % k,
              'fechaSubida': str(day - datetime.timedelta(days=7 * (len(m['chapters']) - k)))}
             for k, c in reversed(list(enumerate(m['chapters'], 1)))]
    p = req.arg('page')
    shown, pages = paged(items, int(p) if p.isdigit() else 1, 3)
    return answer({'last_page': pages, 'data': shown})


def chapter(n, k):
    c = CATALOGUE['es'][n - 1]['chapters'][k - 1]
    return answer({'imagenes': json.dumps(['%03d.png' % p for p in range(1, c['pages'] + 1)], separators=(',', ':')), 'idScan': str(500 + n),
                   'capitulo': {'idTomo': str(n), 'numCapitulo': '%d.00' % k}})


def manga(n):
    return CATALOGUE['es'][n - 1] if 0 < n <= len(CATALOGUE['es']) else None


def handle(req):
    p = req.path
    if req.host == 'img1.tumangaonline.com':
        r = re.fullmatch(r'/covers/([\w-]+)\.png', p)
        if r and any(m['slug'] == r.group(1) for m in CATALOGUE['es']):
            return png(req.host + p)
        r = re.fullmatch(r'/subidas/(\d+)/(\d+)\.00/(\d+)/(\d+)\.png', p)
        m = r and manga(int(r.group(1)))
        if m and 0 < int(r.group(2)) <= len(m['chapters']) and int(r.group(3)) == 500 + int(r.group(1)) \
                and 0 < int(r.group(4)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
            return png(req.host + p, int(r.group(4)))
        return None
    if p == '/api/v1/mangas':
        return mangas(req)
    r = re.fullmatch(r'/api/v1/mangas/(\d+)/capitulos', p)
    if r and manga(int(r.group(1))):
        return chapters(req, int(r.group(1)), manga(int(r.group(1))))
    r = re.fullmatch(r'/api/v1/capitulos/(\d+)', p)
    if r:
        n, k = divmod(int(r.group(1)), 100)
        if manga(n) and 0 < k <= len(manga(n)['chapters']):
            return chapter(n, k)
    return None
