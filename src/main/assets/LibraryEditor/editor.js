"use strict";
// Sends the editor's requests to the app's server and shows each answer as it comes.
var out = document.getElementById("out");

function show(text) {
  out.textContent = text + "\n\n" + out.textContent;
}

function call(method, path) {
  var init = { method: method };
  if (method === "POST") {
    init.headers = { "Content-Type": "application/json" };
    init.body = document.getElementById("body").value;
  }
  fetch(path, init).then(function (response) {
    return response.text().then(function (text) {
      show(method + " " + path + " -> " + response.status + "\n" + text);
    });
  }, function (error) {
    show(method + " " + path + " failed: " + error);
  });
}

document.addEventListener("click", function (event) {
  var b = event.target;
  if (b.dataset.get) call("GET", b.dataset.get);
  else if (b.dataset.post) call("POST", b.dataset.post);
  else if (b.hasAttribute("data-page")) {
    var q = document.getElementById("query").value.replace(/^\?/, "");
    call("GET", "/api/page" + (q ? "?" + q : ""));
  }
});
