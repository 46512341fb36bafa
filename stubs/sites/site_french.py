# Stand-in for www.mangakawaii.com (French source; selectors of com.quavilia.french), not the real site: every page
# is rendered per request from CATALOGUE['fr'].
#   /filterList?alpha=<A-Z|Other>&cat=<genre>&sortBy=<name|views|last_release>&page=<n>  the list, 5 a page
#   /liste-mangas/author/<Author+Name>?page=<n>   an author's titles, the same list markup
#   /changeMangaList?type=text                    every title as a link (the search screen's list)
#   /manga/<slug>                                 detail: #cover #author #genres #summary #updated, #chapters newest first
#   /manga/<slug>/chapitre-<k>                    chapter k: the page images in #all (data-src)
#   /uploads/manga/<slug>/cover.jpg, /uploads/manga/<slug>/<k>/<n>.jpg   the images (PNG)
import re
import unicodedata
from urllib.parse import unquote_plus

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['www.mangakawaii.com', 'mangakawaii.com']
SORTS = {'name': (lambda m: m['title'], False), 'views': (lambda m: m['views'], True),
         'last_release': (lambda m: m['updated'], True)}


def plain(text):
    """Lower case without accents: 'Comédie' -> 'comedie' (the genre values of the drawer)."""
    return unicodedata.normalize('NFKD', text).encode('ascii', 'ignore').decode().lower()


def updated(m):
    """'2024-01-01 00:00:00' -> '01/01/24, 00:00', the date form of the app."""
    y, mo, d, h, mi = re.match(r'\d\d(\d\d)-(\d\d)-(\d\d) (\d\d):(\d\d)', m['updated']).groups()
    return '%s/%s/%s, %s:%s' % (d, mo, y, h, mi)


def listing(items, n):
    shown, pages = paged(items, n, 5)
    out = ['<ul class="pagination">'] + ['<li><a href="?page=%d">%d</a></li>' % (p, p) for p in range(1, pages + 1)]
    out.append('<li><a href="#">&raquo;</a></li></ul><ul class="list-group">')
    for m in shown if n <= pages else []:
        chs = m['chapters']
        out.append('<li class="list-group-item"><img src="/uploads/manga/%s/cover.jpg"><div class="manga-item2">'
                   '<a href="/manga/%s">%s</a><div class="manga-cat">Genre : <span class="list-inline">%s</span></div>'
                   '<div class="manga-cat">Vues : <span class="list-inline">%s</span></div>'
                   '<div class="manga-cat">Premier chapitre: <span class="list-inline">%s</span></div></div>'
                   '<div class="tags">Note : %d/100</div></li>'
                   % (m['slug'], m['slug'], esc(m['title']), esc(', '.join(m['genres'])), format(m['views'], ',d').replace(',', ' '),
                      esc(chs[-1]['title'] if chs else ''), m['rating']))
    return page('Liste des mangas', ''.join(out) + '</ul>')


def first_letter(title):
    c = plain(title)[:1].upper()
    return c if 'A' <= c <= 'Z' else 'Other'


def manga(slug):
    return next((m for m in CATALOGUE['fr'] if m['slug'] == slug), None)


def handle(req):
    p = req.path
    n = int(req.arg('page')) if req.arg('page').isdigit() else 1
    if p == '/filterList':
        if req.arg('sortBy') not in SORTS:
            return None
        key, newest = SORTS[req.arg('sortBy')]
        items = sorted(CATALOGUE['fr'], key=key, reverse=newest)
        if req.arg('cat'):
            items = [m for m in items if req.arg('cat') in map(plain, m['genres'])]
        if req.arg('alpha'):
            items = [m for m in items if first_letter(m['title']) == req.arg('alpha')]
        return listing(items, n)
    r = re.fullmatch(r'/liste-mangas/author/(.+)', p)
    if r:
        return listing([m for m in CATALOGUE['fr'] if m['author'] == unquote_plus(r.group(1))], n)
    if p == '/changeMangaList':
        return page('Liste', '<ul>%s</ul>' % ''.join('<li><a href="/manga/%s">%s</a></li>' % (m['slug'], esc(m['title']))
                                                      for m in CATALOGUE['fr']))
    r = re.fullmatch(r'/manga/([\w-]+)', p)
    if r and manga(r.group(1)):
        m = manga(r.group(1))
        chs = ''.join('<li><a href="/manga/%s/chapitre-%d">%s</a></li>' % (m['slug'], k, esc(c['title']))
                      for k, c in reversed(list(enumerate(m['chapters'], 1))))
        return page(m['title'], '<img id="cover" src="/uploads/manga/%s/cover.jpg"><h1>%s</h1><p>Auteur : <a id="author" '
                    'href="/liste-mangas/author/%s">%s</a></p><p>Genres : <span id="genres">%s</span></p><p>Statut : %s</p>'
                    '<p>Mis à jour : <span id="updated">%s</span></p><p id="summary">%s</p><ul id="chapters">%s</ul>'
                    % (m['slug'], esc(m['title']), esc(m['author'].replace(' ', '+')), esc(m['author']),
                       esc(', '.join(m['genres'])), esc(m['status']), updated(m), esc(m['description']), chs))
    r = re.fullmatch(r'/manga/([\w-]+)/chapitre-(\d+)', p)
    if r and manga(r.group(1)) and 0 < int(r.group(2)) <= len(manga(r.group(1))['chapters']):
        m, k = manga(r.group(1)), int(r.group(2))
        imgs = ''.join('<img src="/loading.gif" data-src="/uploads/manga/%s/%d/%d.jpg">' % (m['slug'], k, i)
                       for i in range(1, m['chapters'][k - 1]['pages'] + 1))
        return page('%s %s' % (m['title'], m['chapters'][k - 1]['title']), '<div id="all">%s</div>' % imgs)
    r = re.fullmatch(r'/uploads/manga/([\w-]+)/cover\.jpg', p)
    if r and manga(r.group(1)):
        return png(req.host + p)
    r = re.fullmatch(r'/uploads/manga/([\w-]+)/(\d+)/(\d+)\.jpg', p)
    if r and manga(r.group(1)):
        chs = manga(r.group(1))['chapters']
        k, i = int(r.group(2)), int(r.group(3))
        if 0 < k <= len(chs) and 0 < i <= chs[k - 1]['pages']:
            return png(req.host + p, i)
    return None
