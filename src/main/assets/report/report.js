// Report page. Messages to the app go through window.JsBridge.postMessage as
// {"Function": name, "Param": [strings]}; the app calls loadMTForJSWithJson(json) back.
var MAX_IMAGES = 4;
var images = [];

function send(func, params) {
    window.JsBridge.postMessage(JSON.stringify({Function: func, Param: params || []}));
}

function loadMTForJSWithJson(json) {
    var msg = JSON.parse(json);
    if (msg.Function == "loadRawImage") {
        addImage(msg.Param1, msg.Param2);
    } else if (msg.Function == "loadListJson") {
        showTemplates(msg.Param);
    }
}

function addCurrentImage() {
    send("loadImage");
}

function addImage(base64, id) {
    if (images.length >= MAX_IMAGES) {
        send("addReportImageCallback");
        return;
    }
    var img = document.createElement("img");
    img.src = "data:image/jpeg;base64," + base64;
    // tapping an image takes it out of the report
    img.onclick = function () {
        images.splice(images.indexOf(img), 1);
        img.parentNode.removeChild(img);
        send("deleteReportImageCallback", [String(id)]);
    };
    images.push(img);
    document.getElementById("images").appendChild(img);
    send("addReportImageSuccess", [String(id)]);
}

function showTemplates(list) {
    var select = document.getElementById("template");
    if (!list || !list.length) {
        return;
    }
    for (var i = 0; i < list.length; i++) {
        var option = document.createElement("option");
        option.text = typeof list[i] == "string" ? list[i] : JSON.stringify(list[i]);
        select.appendChild(option);
    }
    select.onchange = function () {
        document.getElementById("description").value = select.value;
    };
}

// draws text wrapped to width, returns the y below it
function drawText(ctx, text, x, y, width, lineHeight) {
    var lines = text.split("\n");
    for (var i = 0; i < lines.length; i++) {
        var line = "";
        var chars = lines[i].split("");
        for (var j = 0; j < chars.length; j++) {
            if (ctx.measureText(line + chars[j]).width > width) {
                ctx.fillText(line, x, y);
                y += lineHeight;
                line = "";
            }
            line += chars[j];
        }
        ctx.fillText(line, x, y);
        y += lineHeight;
    }
    return y;
}

function saveReport() {
    if (images.length == 0) {
        send("notHaveImages");
        return;
    }
    send("startSave");
    var width = 1000, margin = 40, cell = (width - 3 * margin) / 2;
    var fields = [["Description", document.getElementById("description")],
                  ["Diagnosis", document.getElementById("diagnosis")]];
    var canvas = document.createElement("canvas");
    canvas.width = width;
    canvas.height = 2000;
    var ctx = canvas.getContext("2d");
    ctx.fillStyle = "#ffffff";
    ctx.fillRect(0, 0, canvas.width, canvas.height);
    ctx.fillStyle = "#000000";
    ctx.font = "bold 40px sans-serif";
    ctx.fillText("Ultrasound Report", margin, 70);
    var y = 130;
    for (var i = 0; i < images.length; i++) {
        var img = images[i];
        var h = cell * img.naturalHeight / img.naturalWidth;
        ctx.drawImage(img, margin + (i % 2) * (cell + margin), y, cell, h);
        if (i % 2 == 1 || i == images.length - 1) {
            y += h + margin;
        }
    }
    for (var k = 0; k < fields.length; k++) {
        if (fields[k][1]) {
            ctx.font = "bold 28px sans-serif";
            y = drawText(ctx, fields[k][0], margin, y, width - 2 * margin, 40);
            ctx.font = "24px sans-serif";
            y = drawText(ctx, fields[k][1].value, margin, y, width - 2 * margin, 34) + 20;
        }
    }
    // keeps only the used height
    var out = document.createElement("canvas");
    out.width = width;
    out.height = y;
    out.getContext("2d").drawImage(canvas, 0, 0);
    send("saveReport", [out.toDataURL("image/jpeg", 0.9)]);
}

window.onload = function () {
    send("loadObsList");
};
