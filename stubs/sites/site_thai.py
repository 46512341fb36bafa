# Stand-in for www.niceoppai.net (the th source, com.quavilia.thai; not the real site): every page rendered per
# request from CATALOGUE['th'] in the markup that the thai code parses.
#   /manga_list/<list>/<sort>/<page>   list pages, 5 titles a page; <list> is all/..., category/<genre> or
#                                      author/<author, lower case, spaces as '-'>; sorts name-az, last-updated,
#                                      top-rating, most-popular. Rows: .nde with the cover (alt "title - latest
#                                      chapter", on author pages "title - author"), the title link and .vws views.
#   /<slug>/                           detail: cover, author, genres, status, last update, summary, chapters (newest first)
#   /<slug>/<n>/ and /<slug>/<n>/<i>/  chapter n's reader pages: page i in .prw and page i+1 last in #sct_content,
#                                      the page count as the options of .cbo_wpm_pag (i = 1, 3, 5, ...)
#   /cover/<slug>.png, /pages/<slug>/<n>/<i>.png   images (page i has i stripes)
import re
from datetime import datetime
from urllib.parse import unquote

from server import CATALOGUE, esc, page, paged, png

HOSTS = ['www.niceoppai.net']
SITE = 'http://www.niceoppai.net'
SORTS = {'name-az': (lambda m: m['title'], False), 'last-updated': (lambda m: m['updated'], True),
         'top-rating': (lambda m: m['rating'], True), 'most-popular': (lambda m: m['views'], True)}


def find(slug):
    return next((m for m in CATALOGUE['th'] if m['slug'] == slug), None)


def author_key(m):
    return m['author'].lower().replace(' ', '-')


def date(m):
    return datetime.strptime(m['updated'], '%Y-%m-%d %H:%M:%S').strftime('%b %d, %Y')


def manga_list(filters, sort, n):
    items = CATALOGUE['th']
    if filters[:1] == ['category'] and len(filters) > 1:
        items = [m for m in items if filters[1] in m['genres']]
    elif filters[:1] == ['author'] and len(filters) > 1:
        items = [m for m in items if author_key(m) == filters[1]]
    key, newest = SORTS[sort]
    shown, pages = paged(sorted(items, key=key, reverse=newest), n, 5)
    if n > pages:
        shown = []
    rows = []
    for m in shown:
        suffix = m['author'] if filters[:1] == ['author'] else (m['chapters'][-1]['title'] if m['chapters'] else '')
        rows.append('<div class="nde"><div class="cvr"><a href="%s/%s/"><img src="%s/cover/%s.png" alt="%s - %s"></a>'
                    '</div><div class="det"><a href="%s/%s/">%s</a><div class="vws">อ่าน %s ครั้ง</div></div></div>'
                    % (SITE, m['slug'], SITE, m['slug'], esc(m['title']), esc(suffix), SITE, m['slug'],
                       esc(m['title']), format(m['views'], ',')))
    pager = ''.join('<li><a href="#">%d</a></li>' % p for p in range(1, pages + 1))
    return page('มังงะ', '<div id="sct_content"><div class="pgg"><ul>%s<li><a href="#">ถัดไป</a></li></ul></div>%s</div>'
                % (pager, ''.join(rows)))


def detail(m):
    chapters = ''.join('<li><a class="lst" href="%s/%s/%d/">%s</a></li>' % (SITE, m['slug'], n, esc(c['title']))
                       for n, c in reversed(list(enumerate(m['chapters'], 1))))
    return page(m['title'], '<div id="sct_content"><div class="mng_ifo"><div class="cvr_ara"><img src="%s/cover/%s.png">'
                '</div><h1>%s</h1><p class="author"><b>ผู้แต่ง:</b> <a href="%s/manga_list/author/%s/">%s</a></p>'
                '<p class="genres"><b>ประเภท:</b> %s</p><p class="status"><b>สถานะ:</b> <span>%s</span></p>'
                '<p class="date"><b>อัปเดต:</b> <span>%s</span></p><p class="summary">%s</p></div>'
                '<ul class="lst">%s</ul></div>'
                % (SITE, m['slug'], esc(m['title']), SITE, esc(author_key(m)), esc(m['author']),
                   ' '.join('<a href="%s/manga_list/category/%s/">%s</a>' % (SITE, esc(g), esc(g)) for g in m['genres']),
                   esc(m['status']), date(m), esc(m['description']), chapters))


def chapter_page(m, n, i):
    count = m['chapters'][n - 1]['pages']
    img = '<img src="%s/pages/%s/%d/%%d.png">' % (SITE, m['slug'], n)
    return page('%s %s' % (m['title'], m['chapters'][n - 1]['title']),
                '<div id="sct_content"><select class="cbo_wpm_pag">%s</select><div class="prw">%s</div>%s</div>'
                % (''.join('<option value="%d">%d</option>' % (p, p) for p in range(1, count + 1)), img % i,
                   img % (i + 1) if i < count else ''))


def handle(req):
    p = unquote(req.path)
    r = re.fullmatch(r'/manga_list/((?:[^/]+/)*)([\w-]+)/(\d+)', p)
    if r and r.group(2) in SORTS:
        return manga_list(r.group(1).split('/')[:-1], r.group(2), int(r.group(3)))
    r = re.fullmatch(r'/cover/([\w-]+)\.png', p)
    if r and find(r.group(1)):
        return png(req.host + p)
    r = re.fullmatch(r'/pages/([\w-]+)/(\d+)/(\d+)\.png', p)
    m = r and find(r.group(1))
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3)) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return png(req.host + p, int(r.group(3)))
    r = re.fullmatch(r'/([\w-]+)/(?:(\d+)/(?:(\d+)/)?)?', p)
    m = r and find(r.group(1))
    if m and not r.group(2):
        return detail(m)
    if m and 0 < int(r.group(2)) <= len(m['chapters']) and 0 < int(r.group(3) or 1) <= m['chapters'][int(r.group(2)) - 1]['pages']:
        return chapter_page(m, int(r.group(2)), int(r.group(3) or 1))
    return None
