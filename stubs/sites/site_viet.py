# Stand-in for blogtruyen.com and m.blogtruyen.com (vi source, com.quavilia.viet), not the real site: pages rendered
# per request from CATALOGUE['vi'] in the markup that the package parses; manga i has id 1000+i, its chapter k
# (from 1) id 10000+100*i+k; covers and page images are made on request.
import re
from server import CATALOGUE, reply, page, png, paged, esc

HOSTS = ['blogtruyen.com', 'm.blogtruyen.com']
SITE = 'http://blogtruyen.com'
GENRES = ['Hành động', 'Phiêu lưu', 'Giả tưởng', 'Khoa học viễn tưởng', 'Học đường', 'Lãng mạn', 'Hài hước',
          'Trinh thám']  # category id n = GENRES[n-1]
SORTS = {'5': lambda m: m['updated'], '3': lambda m: m['views']}  # orderBy: last update, views; most first
SIZE = 5  # titles a page


def views(m):
    return '{:,}'.format(m['views']).replace(',', '.')


def updated(m):
    d = re.match(r'(\d+)-(\d+)-(\d+) (\d+:\d+)', m['updated'])
    return '%s/%s/%s %s' % (d.group(3), d.group(2), d.group(1), d.group(4))


def listing(items, n, paging, with_author):
    """The list of a page of items (the first <p> a header), its paging and the tooltips the rows point at."""
    shown, pages = paged(items, n, SIZE)
    rows, tips = ['<div class="list"><p><span>Tên truyện</span><span>Số chương</span><span>Lượt xem</span></p>'], []
    for i, m in shown:
        rows.append('<p><span class="tiptip" data-tiptip="%d"><a href="%d/%s">%s</a></span><span>%d</span><span>%s</span></p>'
                    % (1000 + i, 1000 + i, m['slug'], esc(m['title']), len(m['chapters']), views(m)))
        tips.append('<div id="%d" style="display:none"><img id="tiptip-content-%d" src="%s/cover/%s.jpg"><div>%s</div>'
                    '<div>%s</div>%s</div>' % (1000 + i, 1000 + i, SITE, m['slug'], esc(m['title']), esc(m['description']),
                                               '<div>%s</div>' % esc(m['author']) if with_author else ''))
    return page('BlogTruyen', ''.join(rows) + '</div>' + paging(pages) + ''.join(tips))


def manga_list(req, genre):
    items = [(i, m) for i, m in enumerate(CATALOGUE['vi']) if genre is None or genre in m['genres']]
    sort, n = req.arg('orderBy'), req.arg('p')
    if sort not in SORTS or not n.isdigit():
        return None
    items.sort(key=lambda x: SORTS[sort](x[1]), reverse=True)
    return listing(items, int(n), lambda pages: '<div class="paging">%s</div>' % ''.join(
        '<span class="page"><a href="#">%d</a></span>' % p for p in range(1, pages + 1)), False)


def search(req):
    field = {'1': 'title', '2': 'author'}.get(req.arg('Option'))
    n = req.arg('p', '1')
    if not field or not n.isdigit():
        return None
    key = req.arg('keyword').strip().lower()
    items = [(i, m) for i, m in enumerate(CATALOGUE['vi']) if key and key in m[field].lower()]
    return listing(items, int(n), lambda pages: '<div class="paging-new">%s</div>' % ''.join(
        '<a href="#">%d</a>' % p for p in range(1, pages + 1)), True)


def detail(i, m):
    chs = ''.join('<p><span class="title"><a href="c%d/%s-chuong-%d">%s</a></span></p>'
                  % (10000 + 100 * i + k, m['slug'], k, esc(c['title']))
                  for k, c in reversed(list(enumerate(m['chapters'], 1))))
    return page(m['title'], '<div class="thumbnail"><img src="%s/cover/%s.jpg"></div><h1 class="entry-title">%s</h1>'
                '<div class="description"><p>Tác giả: <a class="author" href="#">%s</a></p><p>Thể loại: %s</p>'
                '<p>Trạng thái: <span class="status">%s</span></p><p>Cập nhật: <span class="updated">%s</span></p>'
                '<p>Lượt xem: %s</p></div><div class="summary">%s</div><div id="list-chapters">%s</div>'
                % (SITE, m['slug'], esc(m['title']), esc(m['author']),
                   ' '.join('<a class="category" href="#">%s</a>' % esc(g) for g in m['genres']), esc(m['status']),
                   updated(m), views(m), esc(m['description']), chs))


def chapter(cid):
    """(manga, chapter) for a chapter id, or (None, None)."""
    i, k = divmod(cid - 10000, 100)
    ms = CATALOGUE['vi']
    return (ms[i], ms[i]['chapters'][k - 1]) if cid >= 10000 and i < len(ms) and 0 < k <= len(ms[i]['chapters']) \
        else (None, None)


def handle(req):
    p = req.path
    if req.host == 'm.blogtruyen.com':
        r = re.fullmatch(r'/c(\d+)/[\w-]+', p)
        m, c = chapter(int(r.group(1))) if r else (None, None)
        return m and page('%s %s' % (m['title'], c['title']), '<h1>%s</h1><div class="content">%s</div>' % (
            esc(c['title']), ''.join('<img src="%s/images/%s/%d.jpg">' % (SITE, r.group(1), n)
                                     for n in range(1, c['pages'] + 1))))
    if p == '/ajax/Search/AjaxLoadListManga' and req.arg('key') == 'tatca':
        return manga_list(req, None)
    if p == '/ajax/Category/AjaxLoadMangaByCategory':
        g = req.arg('id')
        return manga_list(req, GENRES[int(g) - 1]) if g.isdigit() and 0 < int(g) <= len(GENRES) else None
    if p == '/timkiem':
        return search(req)
    r = re.fullmatch(r'/(\d+)/([\w-]+)', p)
    ms = CATALOGUE['vi']
    if r and 0 <= int(r.group(1)) - 1000 < len(ms) and ms[int(r.group(1)) - 1000]['slug'] == r.group(2):
        return detail(int(r.group(1)) - 1000, ms[int(r.group(1)) - 1000])
    r = re.fullmatch(r'/cover/([\w-]+)\.jpg', p)
    if r and any(m['slug'] == r.group(1) for m in ms):
        return png(req.host + p)
    r = re.fullmatch(r'/images/(\d+)/(\d+)\.jpg', p)
    m, c = chapter(int(r.group(1))) if r else (None, None)
    if m and 0 < int(r.group(2)) <= c['pages']:
        return png(req.host + p, int(r.group(2)))
    return None
