var paConfig = {
  version: "[%Version%]",
  versionValue: [%ParVersionAsValue%],
  scp: "[%SCP%]",
  servletPath: "[%ServletPath%]",
  language: "[%UserLanguage%]",
  editMetaDateFormat: "[%EditMetaDateFormat%]",
  editMetaTimeFormat: "[%EditMetaTimeFormat%]",
  timeoutShortMillis: [%ParClientTimeoutShortMillis%],
  timeoutLongMillis: [%ParClientTimeoutLongMillis%],
  defaultViewTimeMillis: [%ParClientDefaultViewTimeMillis%],
  defaultViewTimeSeconds: [%ParClientDefaultViewTimeSeconds%],
  numThumbsBeforePause: [%ParClientNumThumbsBeforePause%],
  physicalThumbHeight: [%ParClientPhysicalThumbHeight%],
  cssThumbHeight: [%ParClientCssThumbHeight%],
  geoMaxMarkers: [%ParGeoMaxMarkers%],
  geoClusterSize: [%ParGeoClusterSize%],
  geoMarkerMargin: [%ParGeoMarkerMargin%],
  geoMaxZoom: [%ParGeoMaxZoom%],
  geoMapDefault: "[%ParGeoMapDefault%]",
  geoMapKeyThunderforest: [%ParGeoMapKeyThunderforest%],
  webApiEnabled: [%ParWebApiEnabled%],
  webApiTestEnabled: [%ParWebApiTestEnabled%],
  webApiServletPath: "[%ParWebApiServletPath%]",
  viewerMaxzoom: [%ParClientViewerMaxzoom%],
  viewerSnapview: [%ParClientViewerSnapview%],
  loadOriginalWithGesture: [%ParClientLoadOriginalWithGesture%],
  pan360RotationSpeed: [%ParPan360RotationSpeed%],
  pan360ViewtimeMs: [%ParPan360ViewtimeMs%],
  pwaEnabled: [%ParPWAenabled%],
  serviceWorker: "[%SCP%][%ServiceWorkerName%]"
};
var paText = {
  ajaxError: '[%js:AjaxError%]',
  vidSessionError: '[%js:VidSessionError%]',
  queryRunning: '[%js:MsgQueryRunning%]'
};
$(document).on('mobileinit', function () {
  $.mobile.defaultPageTransition = 'none';
});
if (paConfig.pwaEnabled && 'serviceWorker' in navigator) {
  navigator.serviceWorker.register(paConfig.serviceWorker);
}
