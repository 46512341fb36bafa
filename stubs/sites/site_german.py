# Stand-in for de.ninemanga.com (german source; selectors of com.quavilia.german), not the real site: every page is
# rendered per request from CATALOGUE['de'] in the markup that the source parses. Ten titles a list page.
#   /list/<New-Update|Hot-Book|Completed|Ongoing>_<n>.html, /category/<genre>_<n>.html   lists (.pagelist, .direlist)
#   /list/Hot-Book/                          the genre index (.genreidex) beside page 1 of the popular list
#   /search/?wd=<text>&page=<n>, ?author=<name>&page=<n>, ?name_sel=begin&wd=<letter>&page=<n>.html   searches
#   /search/?wd=<text> (no page)             the quick search's JSON: [[cover path, title, detail path, author], ...]
#   /manga/<slug>.html                        detail (.message, .bookintro, .silde chapters newest first)
#   /chapter/<slug>/<k>-10-<i>.html           sub-page i of chapter k (#page options, .pic_download, .pic_box images)
#   /files/img/<slug>.png, /files/pages/<slug>/<k>/<n>.png   cover and page images
import json
import re
from datetime import datetime
from urllib.parse import unquote

from server import CATALOGUE, reply, page, png, paged, esc

HOSTS = ['de.ninemanga.com']
SITE = 'http://de.ninemanga.com'
# the labels that the app compares the detail page's text with (its shared strings author_string, genres_string,
# summary_string and status_completed)
AUTHOR, GENRES, SUMMARY, COMPLETED = '漫画作者：', 'Genres:', 'Summary:', '已完结'
LISTS = {'New-Update': None, 'Hot-Book': None, 'Completed': 'Abgeschlossen', 'Ongoing': 'Laufend'}


def date(m, time=False):
    return datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S').strftime('%b %d, %Y' + (' %H:%M:%S' if time else ''))


def chapter_url(m, k, i=1):
    return '/chapter/%s/%d-10-%d.html' % (m['slug'], k, i)


def number(text):
    n = re.match(r'\d+', text)
    return int(n.group()) if n else 1


def genre_index():
    genres = sorted({g for m in CATALOGUE['de'] for g in m['genres']})
    return '<div class="genreidex"><ul>%s</ul></div>' % ''.join(
        '<li><a href="/category/%s_1.html">%s</a></li>' % (esc(g), esc(g)) for g in genres)


def listing(items, n, extra=''):
    shown, pages = paged(items, n, 10)
    out = ['<ul class="pagelist">'] + ['<li><a href="#">%d</a></li>' % p for p in range(1, pages + 1)]
    out.append('<li><a href="#">&gt;&gt;</a></li></ul><ul class="direlist">')
    for m in shown:
        chs = m['chapters']
        last = (chapter_url(m, len(chs)), chs[-1]['title']) if chs else ('/manga/%s.html' % m['slug'], '')
        out.append('<li><dl class="bookinfo"><dt><a href="/manga/%s.html"><img src="%s/files/img/%s.png"></a></dt>'
                   '<dd><a class="bookname" href="/manga/%s.html">%s</a><span>%s</span><p>%s</p>'
                   '<a class="chaptername" href="%s">%s</a></dd></dl></li>'
                   % (m['slug'], SITE, m['slug'], m['slug'], esc(m['title']), date(m), esc(m['description']),
                      last[0], esc(last[1])))
    return page('Manga', ''.join(out) + '</ul>' + extra)


def search(req):
    text, author = req.arg('wd').strip().lower(), req.arg('author').replace('+', ' ').strip().lower()
    if 'page' not in req.q:  # the quick search reads JSON from the bare URL
        return reply(200, json.dumps([['/files/img/%s.png' % m['slug'], m['title'], m['slug'] + '.html', m['author']]
                                      for m in CATALOGUE['de'] if text in m['title'].lower()], ensure_ascii=False),
                     'application/json; charset=utf-8')
    if req.arg('name_sel') == 'begin':
        items = [m for m in CATALOGUE['de'] if m['title'].lower().startswith(text)]
    elif author:
        items = [m for m in CATALOGUE['de'] if m['author'].lower() == author]
    else:
        items = [m for m in CATALOGUE['de'] if text in m['title'].lower()]
    return listing(items, number(req.arg('page')))


def detail(m):
    chs = list(enumerate(m['chapters'], 1))[::-1]
    status = COMPLETED if m['status'] == 'Abgeschlossen' else m['status']
    return page(m['title'], '<div class="bookintro"><h1>%s</h1><p>%s %s</p></div><ul class="message">'
                '<li>%s<a href="/search/?author=%s&page=">%s</a></li><li>%s %s</li><li>Status: <a class="red">%s</a></li>'
                '</ul><div class="silde"><ul>%s</ul></div>'
                % (esc(m['title']), SUMMARY, esc(m['description']), AUTHOR, esc(m['author'].replace(' ', '+')),
                   esc(m['author']), GENRES, esc(', '.join(m['genres'])), esc(status),
                   ''.join('<li><a href="%s">%s</a><span>%s</span><a href="%s">Lesen</a></li>'
                           % (chapter_url(m, k), esc(c['title']), date(m, True), chapter_url(m, k)) for k, c in chs)))


def chapter(m, k, i):
    c = m['chapters'][k - 1]
    subs = -(-c['pages'] // 10)
    if not 0 < i <= subs:
        return None
    return page('%s %s' % (m['title'], c['title']), '<select id="page">%s</select><div class="pic_download">Bild %d / %d'
                '</div>%s' % (''.join('<option value="%s">%d</option>' % (chapter_url(m, k, s), s) for s in range(1, subs + 1)),
                              (i - 1) * 10 + 1, c['pages'], ''.join(
                    '<div class="pic_box"><img src="%s/files/pages/%s/%d/%d.png"></div>' % (SITE, m['slug'], k, n)
                    for n in range((i - 1) * 10 + 1, min(i * 10, c['pages']) + 1))))


def handle(req):
    p, de = unquote(req.path), CATALOGUE['de']
    manga = {m['slug']: m for m in de}
    if p == '/search/':
        return search(req)
    if p == '/list/Hot-Book/':
        return listing(sorted(de, key=lambda m: -m['views']), 1, genre_index())
    r = re.fullmatch(r'/list/([\w-]+)_(\d+)\.html', p)
    if r and r.group(1) in LISTS:
        status = LISTS[r.group(1)]
        items = sorted(de, key=lambda m: m['views' if r.group(1) == 'Hot-Book' else 'updated'], reverse=True)
        return listing([m for m in items if status in (None, m['status'])], int(r.group(2)), genre_index())
    r = re.fullmatch(r'/category/(.+)_(\d+)\.html', p)
    if r:
        items = sorted((m for m in de if r.group(1) in m['genres']), key=lambda m: m['updated'], reverse=True)
        return listing(items, int(r.group(2)), genre_index())
    r = re.fullmatch(r'/manga/([\w-]+)\.html', p)
    if r and r.group(1) in manga:
        return detail(manga[r.group(1)])
    r = re.fullmatch(r'/chapter/([\w-]+)/(\d+)-10-(\d+)\.html', p)
    if r and r.group(1) in manga and 0 < int(r.group(2)) <= len(manga[r.group(1)]['chapters']):
        return chapter(manga[r.group(1)], int(r.group(2)), int(r.group(3)))
    r = re.fullmatch(r'/files/img/([\w-]+)\.png', p)
    if r and r.group(1) in manga:
        return png(req.host + p)
    r = re.fullmatch(r'/files/pages/([\w-]+)/(\d+)/(\d+)\.png', p)
    if r and r.group(1) in manga and 0 < int(r.group(2)) <= len(manga[r.group(1)]['chapters']) \
            and 0 < int(r.group(3)) <= manga[r.group(1)]['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    return None
