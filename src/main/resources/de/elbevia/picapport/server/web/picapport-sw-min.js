[%PicapportSWfingerprint%]
var PA_CACHE = 'pa-[%AppcacheTimestamp%]';
var PA_URLS = [
[%AllScriptsAndCSSsw%]
'[%ServletPath%]'
];
self.addEventListener('install', function (e) {
  e.waitUntil(caches.open(PA_CACHE).then(function (cache) {
    return Promise.all(PA_URLS.map(function (url) {
      return cache.add(url).catch(function () {});
    }));
  }));
});
self.addEventListener('activate', function (e) {
  e.waitUntil(caches.keys().then(function (keys) {
    return Promise.all(keys.filter(function (k) { return k !== PA_CACHE; }).map(function (k) { return caches.delete(k); }));
  }));
});
self.addEventListener('fetch', function (e) {
  e.respondWith(caches.match(e.request).then(function (r) { return r || fetch(e.request); }));
});
