// Wi-Fi transfer page: switches between the video and picture lists, selects all of the shown
// list, and downloads each checked file; each action is reported to /report.
function report(action) {
    $.get("/report", {report: action});
}

function shownList() {
    return $(".list:visible");
}

$(function () {
    $(".tab").click(function () {
        $(".tab").removeClass("selected");
        $(this).addClass("selected");
        $(".list").hide();
        $("#" + $(this).data("list")).show();
        report("tab_" + $(this).data("list"));
    });
    $("#selectall").click(function () {
        var boxes = shownList().find("input:checkbox");
        var select = boxes.filter(":not(:checked)").length > 0;
        boxes.prop("checked", select);
        $(this).text($(this).data(select ? "unselect" : "select"));
        report(select ? "select_all" : "unselect_all");
    });
    $("#download").click(function () {
        shownList().find("input:checked").each(function () {
            var link = document.createElement("a");
            link.href = $(this).val();
            link.download = "";
            document.body.appendChild(link);
            link.click();
            document.body.removeChild(link);
        });
        report("download");
    });
});
